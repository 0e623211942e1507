package com.mitavio.httprpc2;

import java.io.IOException;
import java.io.InputStream;

/**
 * for byte array
 */
public class HttpRPCClientInputStream extends InputStream{
    private InputStream upperIS=null;
    private int availiable = -1;
    public HttpRPCClientInputStream(InputStream is,int avl){
        upperIS = is;
        availiable = avl;
    }
    @Override
    public int available() throws IOException {
        return availiable;
    }

    @Override
    public int read() throws IOException {
        return upperIS.read();
    }
    
}

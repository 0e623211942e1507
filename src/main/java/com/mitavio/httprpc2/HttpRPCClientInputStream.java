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
        // what is left of the length the server gave; without one, what upstream has at hand
        return availiable < 0 ? upperIS.available() : availiable;
    }

    @Override
    public int read() throws IOException {
        int c = upperIS.read();
        if (c != -1 && availiable > 0) {
            availiable--;
        }
        return c;
    }
    
}

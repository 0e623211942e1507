package com.mitavio.httprpc2;

import java.io.IOException;
import java.io.InputStream;

/**
 * for byte array
 */
public class HttpRPCClientInputStream extends InputStream{
    private InputStream upStream=null;
    private int available = -1;
    public HttpRPCClientInputStream(InputStream is,int avl){
        upStream = is;
        available = avl;
    }
    @Override
    public int available() throws IOException {
        // what is left of the length the server gave; without one, what upstream has at hand
        return available < 0 ? upStream.available() : available;
    }

    @Override
    public int read() throws IOException {
        int c = upStream.read();
        if (c != -1 && available > 0) {
            available--;
        }
        return c;
    }
    
}

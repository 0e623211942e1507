package com.mitavio.httprpc2;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class  CombinedInputStream extends SequenceInputStream{
    public CombinedInputStream(InputStream s1, InputStream s2) {
        super(s1, s2);
        try {
            int size1 = s1.available();
            int size2 = s2.available();
            size = size1+size2;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    int size = 0;
    @Override
    public int available() throws IOException {
        return size;
    }
}

/*
 * Base for readers that yield objects one by one via get; hasMore starts true and setNoMore turns
 * it off for good.
 */
package com.mitavio.httprpc2;

import java.io.Closeable;
import java.io.IOException;

public abstract class HttpRPCObjectInputStream<T> implements Closeable {

    private boolean hasMore = true;
    private boolean closed = false;

    public abstract T get() throws HttpRPCException; 

    /**
     * Does nothing and leaves the closed flag alone; only setClosed changes it.
     */
    @Override
    public void close() throws IOException {
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setNoMore() {
        this.hasMore = false;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean b) {
        closed = b;
    }

}

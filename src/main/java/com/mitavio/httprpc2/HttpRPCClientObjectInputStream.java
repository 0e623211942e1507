package com.mitavio.httprpc2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads wrapped objects streamed from the server response.
 *
 * @param <T>
 */
public class HttpRPCClientObjectInputStream<T> extends HttpRPCObjectInputStream<T> {

    private InputStream is;
    private ObjectInputStream ois;
    private boolean userRequestClose = false;
    private T t;
    private HttpRPCException exp;

    public HttpRPCClientObjectInputStream(InputStream is) {
        this.is = is;
    }

    @Override
    public boolean hasMore() {
        if (isClosed() || !super.hasMore()) {
            return false;
        }
        try {
            if (is != null && ois == null) {
                ois = new ObjectInputStream(is);
            }
            Object obj = ois.readObject();
            if (!(obj instanceof HttpRPCStreamObjectWrap)) {
                return false;
            } else {
                HttpRPCStreamObjectWrap wrap = (HttpRPCStreamObjectWrap) obj;
                t = (T) (wrap.getPayload());
                if (wrap.isHasNoMore()) {
                    setNoMore();//the last frame still carries a payload
                }
                return true;
            }
        } catch (EOFException ex) {
            setNoMore();
            return false;
        } catch (Exception ex) {
            setNoMore();
            ex.printStackTrace();
            exp = new HttpRPCException("未知错误", HttpRPCException.UNKNOWN_ERROR, ex);
            return true;//get() throws it
        }
    }

    @Override
    public T get() throws HttpRPCException {
        if (exp != null) {
            throw exp;
        }
        return t;
    }

    @Override
    public void close() throws IOException {
        userRequestClose = true;
        this.setClosed(true);
        this.setNoMore();
        try {
            if (ois != null) {
                ois.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

/*
 * Reads Java-serialized objects one at a time from the servlet request body, with each read
 * passing through the request object filter. A caller loops by calling hasMore, which reads the
 * next object into windowResult, and then get, which returns that object or throws if the read
 * failed.
 */
package com.mitavio.httprpc2.server;

import com.mitavio.httprpc2.HttpRPCException;
import com.mitavio.httprpc2.HttpRPCObjectInputStream;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.EOFException;
import java.io.ObjectInputStream;

public class HttpRPCServerObjectStream extends HttpRPCObjectInputStream {

    private HttpServletRequest req;
    private int skip = 0;

    private Object windowResult = null;

    /**
     * Once set, every later get throws, since nothing clears it.
     */
    private Throwable exception;

    public HttpRPCServerObjectStream(HttpServletRequest req, int skip) {
        this.req = req;
        this.skip = skip;
    }

    @Override
    public Object get() throws HttpRPCException {
        if (exception != null) {
            throw new HttpRPCException("服务器内部错误，流读取失败。", HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
        }
        return windowResult;
    }

    @Override
    public boolean hasMore() {
        try {
            ServletInputStream inputStream = req.getInputStream();
            // A new ObjectInputStream per call reads a fresh stream header, so each object in the
            // body needs its own header.
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            ois.setObjectInputFilter(HttpServletTool.REQUEST_FILTER);
            Object result = ois.readObject();
            this.windowResult = result;
            return true;
        } catch (EOFException ex) {
            return false;
        } catch (Throwable exp) {
            System.getLogger(HttpRPCServerObjectStream.class.getName()).log(System.Logger.Level.ERROR, (String) null, exp);
            exception = exp;
            // Returns true so the caller's following get reports the failure as an
            // HttpRPCException.
            return true;
        }
    }
}

package com.mitavio.httprpc2.server;

import jakarta.servlet.http.HttpServletRequest;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * What a service method's InputStream parameter receives: the request body after the request
 * object.
 */
public class HttpRPCServerInputStream extends FilterInputStream {

    /**
     * @param skip length of the request object at the head of the body, already read by
     *             decodeRequest
     */
    public HttpRPCServerInputStream(HttpServletRequest req, int skip) throws IOException {
        // The servlet stream is shared, so reading here continues from where decodeRequest
        // stopped.
        super(req.getInputStream());
    }
}

/*
 * Keeps a session's token as a session attribute. The manager hands out, reads and removes that
 * token, and can also search every session tracked by HttpServerSessionListener for a token id.
 */
package com.mitavio.httprpc2.server;

import com.mitavio.httprpc2.HttpConnector;
import com.mitavio.httprpc2.Token;

import jakarta.servlet.http.HttpSession;

import java.util.List;

/**
 * server side token manager
 */
public final class HttpSessionTokenManager {

    private static HttpSessionTokenManager manager = null;

    private HttpSessionTokenManager() {
    }

    /**
     * Lazily creates the single instance. The synchronized modifier keeps concurrent first calls
     * from creating two instances.
     */
    public synchronized static HttpSessionTokenManager getManager() {
        if (manager == null) {
            manager = new HttpSessionTokenManager();
        }
        return manager;
    }

    /**
     * get token from active sessions
     */
    public Token getToken(String tokenID) {
        // The scan is linear over all tracked sessions and returns the first token whose id
        // matches, or null.
        List<HttpSession> sess = HttpServerSessionListener.getSessions();

        for (HttpSession s : sess) {
            try {
                // getAttribute throws IllegalStateException on an invalidated session, and such
                // sessions are skipped.
                Token oldToken = (Token) s.getAttribute(HttpConnector.NAZCA_SESSION_TOKEN);
                if (oldToken != null) {
                    if (oldToken.getTokenID().equals(tokenID)) {
                        return oldToken;
                    }
                }
            } catch (IllegalStateException ise) {//just depress the ise
            }
        }
        return null;
    }

    /**
     * give a token to this session
     */
    public void giveToken(HttpSession hs) {
        if (hs == null) {
            throw new IllegalArgumentException("session is null !!");
        } else {
            // Any token already in the session is replaced by a freshly created one.
            Token t = new Token();
            hs.setAttribute(HttpConnector.NAZCA_SESSION_TOKEN, t);
        }
    }

    public Token getToken(HttpSession hs) {
        // Returns null when the session holds no token.
        return (Token) hs.getAttribute(HttpConnector.NAZCA_SESSION_TOKEN);
    }

    @Deprecated
    public void giveToken(HttpSession hs, String token) {
        if (hs == null) {
            throw new IllegalArgumentException("session is null !!");
        }
        if (token == null) {
            throw new IllegalArgumentException("token is null!!");
        }
        hs.setAttribute(HttpConnector.NAZCA_SESSION_TOKEN, new Token(token));
    }



    /**
     * delete token
     */
    public void confiscateToken(HttpSession hs) {
        if (hs == null) {
            throw new IllegalArgumentException("session is null !!");
        } else {
            hs.removeAttribute(HttpConnector.NAZCA_SESSION_TOKEN);
        }
    }
}

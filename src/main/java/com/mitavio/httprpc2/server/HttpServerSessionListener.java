/*
 * Tracks the live HTTP sessions in one static list, which the container's create and destroy
 * callbacks fill and drain, and which getSessions hands out as is.
 */
package com.mitavio.httprpc2.server;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the live http sessions of the web app that registers it.
 */
public class HttpServerSessionListener implements HttpSessionListener {

    /**
     * Static, so it is shared by every listener instance in the JVM; copy-on-write lets readers
     * iterate while sessions come and go.
     */
    private static final List<HttpSession> sessions = new CopyOnWriteArrayList<>();

    public static List<HttpSession> getSessions() {
        return sessions;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        sessions.add(se.getSession());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        sessions.remove(se.getSession());
    }
}

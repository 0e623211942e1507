/*
 * Shared test fixture. port() starts Jetty once per JVM on a free loopback port, after writing the
 * "test" project mapping, setting its folder property and binding an EjbService lambda at ejb/Echo
 * in JNDI. TestServiceImpl gives each RPC feature a method to exercise, using its injected session
 * and request. url, bytes and crc are helpers the tests call on both sides of a transfer.
 */
package com.mitavio.httprpc2;

import com.mitavio.httprpc2.annotations.GenericDeclare;
import com.mitavio.httprpc2.annotations.HttpRPCInjection;
import com.mitavio.httprpc2.annotations.HttpRPCSessionTokenRequired;
import com.mitavio.httprpc2.annotations.ServerInvoking;
import com.mitavio.httprpc2.server.HttpServerSessionListener;
import com.mitavio.httprpc2.server.HttpServletTool;
import com.mitavio.httprpc2.server.HttpSessionTokenManager;
import com.mitavio.util.PropertyTool;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

/**
 * Jetty on 127.0.0.1 with the RPC servlet, shared by the RPC tests; path /guarded refuses this package.
 */
public class RpcTestServer {

    public interface TestService {
        int add(int a, int b);

        String hello() throws HttpRPCException;

        /**
         * GenericDeclare gives the element type String, which the erased List parameter lacks.
         */
        int count(int base, @GenericDeclare(paramTypes = String.class) List<String> words);

        void fail(String message, int code) throws HttpRPCException;

        String crash(String message);

        long upload(InputStream is) throws IOException;

        InputStream download(int size);

        HttpRPCObjectInputStream<String> items(int n);

        HttpRPCObjectInputStream<Object> unwritable();

        String sessionId();

        String remoteAddress();

        String login();

        void logout();

        /**
         * Only this method needs a session token; the others work without login.
         */
        @HttpRPCSessionTokenRequired
        String secret() throws HttpRPCException;
    }

    public static class TestServiceImpl implements TestService {
        /**
         * Filled before each call through HttpRPCInjection, so each call's instance sees its own
         * session and request.
         */
        @HttpRPCInjection
        private HttpSession session;
        @HttpRPCInjection
        private HttpServletRequest request;

        public int add(int a, int b) {
            return a + b;
        }

        public String hello() {
            return "hello";
        }

        public int count(int base, List<String> words) {
            return base + String.join("", words).length();
        }

        public void fail(String message, int code) throws HttpRPCException {
            throw new HttpRPCException(message, code);
        }

        public String crash(String message) {
            throw new IllegalStateException(message);
        }

        public long upload(InputStream is) throws IOException {
            // Returns the CRC32 of every byte received, for the client to compare with its own.
            return crc(is.readAllBytes());
        }

        /** available() gives only the first half */
        public InputStream download(int size) {
            byte[] bytes = bytes(size);
            // For 70000 bytes the halves are 0 to 35000 and 35000 to 70000; for an odd size the
            // second half gets the extra byte.
            return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, size / 2),
                    new ByteArrayInputStream(bytes, size / 2, size - size / 2));
        }

        public HttpRPCObjectInputStream<String> items(int n) {
            return stream(java.util.stream.IntStream.range(0, n).mapToObj(i -> "item" + i).iterator());
        }

        /** "item0", then an object that can't be serialized */
        public HttpRPCObjectInputStream<Object> unwritable() {
            return stream(List.of("item0", new Object()).iterator());
        }

        private static <T> HttpRPCObjectInputStream<T> stream(Iterator<T> it) {
            // hasMore and get simply delegate to the iterator, so the stream ends when the
            // iterator does.
            return new HttpRPCObjectInputStream<T>() {
                public boolean hasMore() {
                    return it.hasNext();
                }

                public T get() {
                    return it.next();
                }
            };
        }

        public String sessionId() {
            return session.getId();
        }

        public String remoteAddress() {
            return request.getRemoteAddr();
        }

        public String login() {
            // giveToken ties a token to this session, and getToken(session) reads back its id.
            HttpSessionTokenManager.getManager().giveToken(session);
            return HttpSessionTokenManager.getManager().getToken(session).getTokenID();
        }

        public void logout() {
            HttpSessionTokenManager.getManager().confiscateToken(session);
        }

        public String secret() {
            return "secret";
        }
    }

    /**
     * The identifier matches the JNDI name bound in port(), so this service is looked up there
     * instead of in the mapping file.
     */
    @ServerInvoking(identifier = "ejb/Echo", method = InvokingMethod.REMOTE_EJB)
    public interface EjbService {
        String echo(String text);
    }

    public interface UnmappedService {
        String hello() throws HttpRPCException;
    }

    public static class RpcServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // Only /guarded gets a controller, which refuses exactly package com.mitavio.httprpc2;
            // every other path passes null.
            HttpServletTool.processRequest(req, resp, "test", getServletContext(),
                    req.getServletPath().equals("/guarded") ? pkg -> !pkg.equals("com.mitavio.httprpc2") : null);
        }
    }

    private static Server server;

    /**
     * Lazy and synchronized: the first caller builds and starts the server, and later calls only
     * read its port.
     */
    static synchronized int port() throws Exception {
        if (server == null) {
            Properties mapping = new Properties();
            mapping.setProperty(TestService.class.getName(), TestServiceImpl.class.getName());
            File folder = new File("target/rpc-test");
            PropertyTool.saveProperty(mapping, folder, "test", "httprpc-mapping.xml");
            // Set before any RPC call, because each project's mapping is loaded once, from the
            // folder named here.
            System.setProperty(HttpRPC2.HTTP_RPC_MAPPING_FODLER_KEY_PREFIX + "test", folder.getAbsolutePath());
            // Jetty's JNDI factory makes new InitialContext() work here without a full container.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
            EjbService ejb = text -> "ejb:" + text;
            // Creates subcontext ejb and binds the lambda as Echo, giving the name ejb/Echo.
            new InitialContext().createSubcontext("ejb").bind("Echo", ejb);

            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.addServlet(RpcServlet.class, "/rpc/*");
            context.addServlet(RpcServlet.class, "/guarded");
            context.addEventListener(new HttpServerSessionListener());
            server.setHandler(context);
            server.start();
        }
        return server.getURI().getPort();
    }

    /**
     * A URL of its own for each test, so each has its own client context.
     */
    static URL url(String path) throws Exception {
        // Calling port() starts the server on first use.
        return new URL("http://127.0.0.1:" + port() + path);
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is the low 8 bits of 31*i+7 (i=0 gives 7, i=9 gives 286, which becomes 30),
            // so client and server build identical data independently.
            bytes[i] = (byte) (i * 31 + 7);
        }
        return bytes;
    }

    static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // getValue gives the unsigned 32-bit CRC as a long.
        return crc.getValue();
    }
}

/*
 * End-to-end tests against the shared Jetty from RpcTestServer, using proxies made without a
 * serialize method. They cover return values, exceptions keeping message and code, uploads and
 * downloads, object streams, session tokens, session tracking, access control, JNDI lookup, error
 * codes and proxies. Each test uses its own URL path, so client contexts and listeners don't mix
 * between tests. Counter records the client-side session callbacks.
 */
package com.mitavio.httprpc2;

import static com.mitavio.httprpc2.RpcTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mitavio.httprpc2.server.HttpSessionTokenManager;
import com.mitavio.lang.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RpcBinaryTest {

    /**
     * A serializable record of this test package, sent as a parameter that the server refuses in
     * errorPathsGiveTheirCodes.
     */
    record Note(String text) implements java.io.Serializable {
    }

    /**
     * Atomic counters, so the test thread sees the updates from the callbacks wherever they run.
     */
    static class Counter implements HttpClientContextListener {
        final AtomicInteger created = new AtomicInteger();
        final AtomicInteger timedOut = new AtomicInteger();
        final AtomicInteger tokenNotValid = new AtomicInteger();

        public void onHttpSessionTimeOut(HttpClientContext context) {
            timedOut.incrementAndGet();
        }

        public void onSessionTokenNotValid(HttpClientContext context, String message, int errorCode) {
            tokenNotValid.incrementAndGet();
        }

        public void onHttpSessionCreated(HttpClientContext context) {
            created.incrementAndGet();
        }

        static Counter listen(URL url) {
            Counter counter = new Counter();
            // Registers on the client context of this URL, so only calls made through that URL are
            // counted.
            HttpRPC2.getClientContext(url).addHttpContextListener(counter);
            return counter;
        }
    }

    @Test
    void callsReturnValues() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/calls"));
        assertEquals(5, service.add(2, 3));
        assertEquals("hello", service.hello());
        assertEquals("127.0.0.1", service.remoteAddress());

        HttpRPCRequest noParams = request("hello");
        // A null params list must also work for a method with no parameters, not only an empty
        // one.
        noParams.setParams(null);
        assertEquals("hello", HttpConnector.sendHttpRequest(url("/rpc/calls"), noParams).getReturnValue());
    }

    static HttpRPCRequest request(String method) {
        HttpRPCRequest request = new HttpRPCRequest();
        request.setAccessClass(TestService.class.getName());
        request.setAccessMethod(method);
        return request;
    }

    @Test
    void serviceExceptionKeepsMessageAndCode() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/fail"));
        // The service's HttpRPCException comes back with its non-ASCII message and code 777; the
        // unchecked IllegalStateException comes back as itself with its message.
        HttpRPCException ex = assertThrows(HttpRPCException.class, () -> service.fail("失败", 777));
        assertEquals("失败", ex.getMessage());
        assertEquals(777, ex.getCode());
        assertEquals("boom", assertThrows(IllegalStateException.class, () -> service.crash("boom")).getMessage());
    }

    @Test
    void uploadSendsEveryByteAndReportsProgress() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/upload"));
        List<Float> progress = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpRPC2.addRPCStreamListener(service, new HttpRPCStreamListener() {
            public void onSent(int readed, float p) {
                progress.add(p);
            }
        });
        byte[] bytes = bytes(5000);
        assertEquals(crc(bytes), service.upload(new ByteArrayInputStream(bytes)));
        // Polls for up to 10 seconds, in case the final 1.0 progress report arrives after upload
        // returns.
        long end = System.currentTimeMillis() + 10000;
        while (!progress.contains(1.0f) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(progress.contains(1.0f));
    }

    @Test
    void downloadGivesEveryByte() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/download"));
        // The server's stream reports only its first half through available(), so reading all
        // 70000 bytes shows the whole body still arrives.
        try (InputStream is = service.download(70000)) {
            assertArrayEquals(bytes(70000), is.readAllBytes());
        }
    }

    @Test
    void objectStreamGivesEveryObject() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/objects"));
        List<String> items = new ArrayList<>();
        try (HttpRPCObjectInputStream<String> s = service.items(3)) {
            while (s.hasMore()) {
                items.add(s.get());
            }
        }
        assertEquals(List.of("item0", "item1", "item2"), items);

        // After "item0", hasMore still says true for the plain Object; the failure to write it
        // shows up on get as code 600.
        try (HttpRPCObjectInputStream<Object> s = service.unwritable()) {
            assertTrue(s.hasMore());
            assertEquals("item0", s.get());
            assertTrue(s.hasMore());
            assertEquals(600, assertThrows(HttpRPCException.class, s::get).getCode());
        }
    }

    @Test
    void sessionTokensGuardMethods() throws Exception {
        URL url = url("/rpc/tokens");
        Counter counter = Counter.listen(url);
        TestService service = HttpRPC2.getService(TestService.class, url);
        // Without login, secret fails with code 310 and onSessionTokenNotValid runs once.
        assertEquals(310, assertThrows(HttpRPCException.class, service::secret).getCode());
        assertEquals(1, counter.tokenNotValid.get());
        String tokenId = service.login();
        assertEquals("secret", service.secret());
        // The id from login is held by the server's token manager; after logout the manager no
        // longer has it.
        assertEquals(tokenId, HttpSessionTokenManager.getManager().getToken(tokenId).getTokenID());
        service.logout();
        assertEquals(310, assertThrows(HttpRPCException.class, service::secret).getCode());
        assertNull(HttpSessionTokenManager.getManager().getToken(tokenId));
    }

    @Test
    void sessionsAreTrackedAndNewSessionStartsAFreshOne() throws Exception {
        URL url = url("/rpc/sessions");
        Counter counter = Counter.listen(url);
        TestService service = HttpRPC2.getService(TestService.class, url);
        String first = service.sessionId();
        // Only the first call creates a session; the second call reuses it and returns the same
        // id.
        assertEquals(1, counter.created.get());
        assertEquals(first, service.sessionId());
        // With true a new session is started; the older proxy then sees that fresh session too,
        // because both share this URL's client context.
        String fresh = HttpRPC2.getService(TestService.class, url, true).sessionId();
        assertNotEquals(first, fresh);
        assertEquals(fresh, service.sessionId());
        assertEquals(0, counter.timedOut.get());
    }

    @Test
    void accessControllerRefusesPackage() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/guarded"));
        // /guarded refuses package com.mitavio.httprpc2, where TestService lives, and the call
        // fails with 600.
        assertEquals(600, assertThrows(HttpRPCException.class, service::hello).getCode());
    }

    @Test
    void remoteEjbIsLookedUpThroughJndi() throws Exception {
        EjbService service = HttpRPC2.getService(EjbService.class, url("/rpc/ejb"));
        assertEquals("ejb:hi", service.echo("hi"));
    }

    @Test
    void errorPathsGiveTheirCodes() throws Exception {
        UnmappedService unmapped = HttpRPC2.getService(UnmappedService.class, url("/rpc/unmapped"));
        // UnmappedService has no entry in the mapping file, which gives code 200.
        assertEquals(200, assertThrows(HttpRPCException.class, unmapped::hello).getCode());

        // A raw POST whose body is no request still gets a gzipped serialized HttpRPCResponse with
        // the illegal-request code.
        HttpResponse<InputStream> garbage = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url("/rpc/garbage").toString()))
                        .POST(HttpRequest.BodyPublishers.ofString("no request")).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        HttpRPCResponse response = (HttpRPCResponse) ObjectUtil.inputStreamWithGZIP2Object(garbage.body());
        assertEquals(HttpRPCResponse.RESPONSE_FAILED_CODE_REQUEST_ILLEGAL, response.getErrorCode());

        HttpRPCRequest foreign = request("hello");
        foreign.setParams(new ArrayList<>(List.of(new Note("a class the server doesn't allow"))));
        assertEquals(HttpRPCResponse.RESPONSE_FAILED_CODE_REQUEST_ILLEGAL,
                HttpConnector.sendHttpRequest(url("/rpc/foreign"), foreign).getErrorCode());

        // Opening and then closing a socket on port 0 yields a port with nothing listening, so the
        // call fails with 500.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        TestService closed = HttpRPC2.getService(TestService.class, new URL("http://127.0.0.1:" + closedPort + "/rpc"));
        assertEquals(500, assertThrows(HttpRPCException.class, closed::hello).getCode());
    }

    @Test
    void proxyCarriesTheCalls() throws Exception {
        // A host under .invalid can't resolve, so the call succeeds only by going through the
        // proxy to the test server.
        URL url = new URL("http://rpc.invalid/rpc/proxy");
        HttpRPC2.getClientContext(url).setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
        assertEquals("hello", HttpRPC2.getService(TestService.class, url).hello());
    }
}

package com.mitavio.httprpc2;

import static com.mitavio.httprpc2.RpcTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

class RpcJsonTest {

    @Test
    void callsInJsonMode() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/json"), SerializeMethod.JSON);
        assertEquals(5, service.add(2, 3));
        assertEquals(12, service.count(4, List.of("abc", "defgh")));
        assertEquals("hello", service.hello());
    }

    @Test
    void contextSerializeMethodAppliesToNewProxies() throws Exception {
        URL url = url("/rpc/json-context");
        HttpRPC2.getClientContext(url).setSerializeMethod(SerializeMethod.JSON);
        assertEquals("hello", HttpRPC2.getService(TestService.class, url).hello());
    }

    @Test
    void serviceExceptionKeepsMessageAndCodeInJson() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/json-fail"), SerializeMethod.JSON);
        HttpRPCException ex = assertThrows(HttpRPCException.class, () -> service.fail("failed", 777));
        assertEquals("failed", ex.getMessage());
        assertEquals(777, ex.getCode());
    }

    @Test
    void uploadSendsEveryByteInJson() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/json-upload"), SerializeMethod.JSON);
        byte[] bytes = bytes(5000);
        assertEquals(crc(bytes), service.upload(new ByteArrayInputStream(bytes)));
    }
}

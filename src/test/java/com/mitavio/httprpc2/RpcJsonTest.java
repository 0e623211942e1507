/*
 * Tests JSON mode. It covers proxies made with SerializeMethod.JSON or taking JSON from the client
 * context, exception handling, uploads, and the request readers and writers on hand-made JSON.
 */
package com.mitavio.httprpc2;

import static com.mitavio.httprpc2.RpcTestServer.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.mitavio.httprpc2.serializers.HttpRPCRequestJsonDeserializer;
import com.mitavio.httprpc2.serializers.JsonSerializer;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbConfig;
import jakarta.json.bind.JsonbException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

class RpcJsonTest {

    @Test
    void callsInJsonMode() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/json"), SerializeMethod.JSON);
        assertEquals(5, service.add(2, 3));
        // The words are typed through GenericDeclare on the interface: 4 plus the length of
        // "abcdefgh", which is 8, gives 12.
        assertEquals(12, service.count(4, List.of("abc", "defgh")));
        assertEquals("hello", service.hello());
    }

    @Test
    void contextSerializeMethodAppliesToNewProxies() throws Exception {
        URL url = url("/rpc/json-context");
        // Set before getService, so the new proxy takes JSON from the context.
        HttpRPC2.getClientContext(url).setSerializeMethod(SerializeMethod.JSON);
        assertEquals("hello", HttpRPC2.getService(TestService.class, url).hello());
    }

    @Test
    void serviceExceptionKeepsMessageAndCodeInJson() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/json-fail"), SerializeMethod.JSON);
        HttpRPCException ex = assertThrows(HttpRPCException.class, () -> service.fail("failed", 777));
        assertEquals("failed", ex.getMessage());
        assertEquals(777, ex.getCode());
        // Here the unchecked exception arrives wrapped in UndeclaredThrowableException, unlike the
        // binary test; its cause keeps the message.
        Throwable crash = assertThrows(UndeclaredThrowableException.class, () -> service.crash("boom")).getCause();
        assertEquals("boom", crash.getMessage());
    }

    @Test
    void requestDeserializersReadDeviceIdAndRefuseParamsTheyCannotPlace() throws Exception {
        String service = "\"accessClass\":\"" + TestService.class.getName() + "\",\"accessMethod\":\"add\"";
        String good = "{" + service + ",\"params\":[2,3],\"deviceId\":\"dev-1\"}";
        // The same fields, but with params placed before the class and method they belong to; both
        // readers below must refuse this order.
        String early = "{\"params\":[2,3]," + service + "}";
        HttpRPCRequest req = JsonSerializer.readRequestFromInputStream(new ByteArrayInputStream(good.getBytes(UTF_8)));
        // The JSON numbers come back as Integer 2 and 3, so the list equals List.of(2, 3).
        assertEquals(List.of(2, 3), req.getParams());
        assertEquals("dev-1", req.getDeviceId());
        assertThrows(HttpRPCException.class,
                () -> JsonSerializer.readRequestFromInputStream(new ByteArrayInputStream(early.getBytes(UTF_8))));

        // The same deserializer in a plain Jsonb instance, where the refusal surfaces as
        // JsonbException instead of HttpRPCException.
        Jsonb twin = JsonbBuilder.create(new JsonbConfig().withDeserializers(new HttpRPCRequestJsonDeserializer()));
        assertEquals("dev-1", twin.fromJson(good, HttpRPCRequest.class).getDeviceId());
        assertThrows(JsonbException.class, () -> twin.fromJson(early, HttpRPCRequest.class));
    }

    @Test
    void writeRequestUsesTheSharedConfig() throws Exception {
        HttpRPCRequest req = new HttpRPCRequest();
        // A Date makes the text depend on the JSON config, so equal output shows that writeRequest
        // and serializeRequest use the same one.
        req.setParams(List.of(new java.util.Date(0)));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        JsonSerializer.writeRequest(req, out);
        assertEquals(JsonSerializer.serializeRequest(req), out.toString(UTF_8));
    }

    @Test
    void uploadSendsEveryByteInJson() throws Exception {
        TestService service = HttpRPC2.getService(TestService.class, url("/rpc/json-upload"), SerializeMethod.JSON);
        byte[] bytes = bytes(5000);
        assertEquals(crc(bytes), service.upload(new ByteArrayInputStream(bytes)));
    }
}

/*
 * Converts requests and responses between JSON and HttpRPCRequest/HttpRPCResponse objects with
 * Jakarta JSON Binding. Every method builds a fresh Jsonb from the one shared static config, so
 * the date format, visibility strategy and request deserializer apply to all reads and writes.
 * Most methods print the stack trace and turn any failure into an HttpRPCException with code
 * ILLEGAL_OBJECT_SERIALIZATION; readRequestFromBytes and readResponseFromInputStream let
 * exceptions pass through.
 */
package com.mitavio.httprpc2.serializers;

import com.mitavio.httprpc2.HttpRPCException;
import com.mitavio.httprpc2.HttpRPCRequest;
import com.mitavio.httprpc2.HttpRPCResponse;

import jakarta.json.JsonObject;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbConfig;
import jakarta.json.bind.spi.JsonbProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class JsonSerializer {

    /**
     * Dates use single-letter year-month-day patterns, so unpadded values parse, plus a bracketed
     * optional time part after a space.
     */
    private static JsonbConfig config = new JsonbConfig()
            .withDateFormat("yyyy-M-d[ H:m:s]", null)
            .withPropertyVisibilityStrategy(new VisibilityStrategy4Throwable())
            .withDeserializers(new HttpRPCRequestDeserializer())//registered here once, as each call adds to those already there
            .withEncoding("UTF-8");

    public static JsonbConfig getConfig(){
        return config;
    }

    public static HttpRPCRequest readRequestFromInputStream(InputStream is) throws HttpRPCException {
        try {
            Jsonb jb = JsonbProvider.provider()
                    .create()
                    .withConfig(JsonSerializer.getConfig())
                    .build();
            return jb.fromJson(is, HttpRPCRequest.class);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new HttpRPCException("json参数解析出错", HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
        }
    }

    /**
     * Reads at most size bytes (fewer if the stream ends first) and parses only those, so bytes
     * after the request are left in the stream.
     */
    public static HttpRPCRequest readRequestFromInputStream(InputStream is, int size) throws HttpRPCException {
        try {
            Jsonb jb = JsonbProvider.provider()
                    .create()
                    .withConfig(JsonSerializer.getConfig())
                    .build();
            byte[] content = is.readNBytes(size);
            return jb.fromJson(new ByteArrayInputStream(content), HttpRPCRequest.class);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new HttpRPCException("json参数解析出错", HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
        }
    }

    /** 反序列化返回的信息，返回值按returntype还原，错误码40时还原服务端的HttpRPCException */
    public static HttpRPCResponse readResponseFromInputStream(Class returntype, InputStream is) throws IOException {
        Jsonb jb = JsonbProvider.provider()
                .create()
                .withConfig(JsonSerializer.config)
                .build();
        // The body is read once into a string because it is parsed twice below.
        String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        HttpRPCResponse res = jb.fromJson(json, HttpRPCResponse.class);
        // The untyped tree keeps the raw returnValue and returnExp, which the typed parse cannot
        // rebuild because the concrete return type is only known from returntype.
        JsonObject raw = jb.fromJson(json, JsonObject.class);
        if (res.getErrorCode() == HttpRPCResponse.RESPONSE_SUC_WITH_EXP) {
            JsonObject exp = raw.getJsonObject("returnExp");
            // A missing message becomes null and a missing code becomes UNKNOWN_ERROR.
            res.setReturnExp(new HttpRPCException(exp.getString("message", null), exp.getInt("code", HttpRPCException.UNKNOWN_ERROR)));
        } else if (returntype != null && raw.get("returnValue") != null) {
            // The value's JSON text is parsed again, this time as returntype; with a null
            // returntype or no returnValue key the typed parse result is kept.
            res.setReturnValue(jb.fromJson(raw.get("returnValue").toString(), returntype));
        }
        return res;
    }

    /**
     * Unlike the stream readers, parse errors here reach the caller unwrapped.
     */
    public static HttpRPCRequest readRequestFromBytes(byte[] bs) {
        Jsonb jb = JsonbProvider.provider()
                .create()
                .withConfig(JsonSerializer.config)
                .build();
        return jb.fromJson(new ByteArrayInputStream(bs), HttpRPCRequest.class);
    }

    /**
     * Writes the request as JSON to os; failures become HttpRPCException.
     */
    public static void writeRequest(HttpRPCRequest req, OutputStream os) throws HttpRPCException {
        try {
            Jsonb jb = JsonbProvider.provider()
                    .create()
                    .withConfig(JsonSerializer.config)
                    .build();
            String json = jb.toJson(req);
            System.out.println("dfdsfdsfdsftrhbythy" + json);
            jb.toJson(req, os);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new HttpRPCException("dsfdsfdsf", HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
        }
    }

    /**
     * Returns the response as a JSON string instead of writing it to a stream.
     */
    public static String serializeResponse(HttpRPCResponse res) throws HttpRPCException {
        try {
            Jsonb jb = JsonbProvider.provider()
                    .create()
                    .withConfig(JsonSerializer.config)
                    .build();
            return jb.toJson(res);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new HttpRPCException("dsfdsfdsf", HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
        }
    }
    public static String serializeRequest(HttpRPCRequest req) throws HttpRPCException {
        try {
            Jsonb jb = JsonbProvider.provider()
                    .create()
                    .withConfig(JsonSerializer.config)
                    .build();
            return jb.toJson(req);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new HttpRPCException("dsfdsfdsf", HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
        }
    }

    /**
     * Streams the response JSON straight to os without building a string first.
     */
    public static void writeResponse(HttpRPCResponse res, OutputStream os) throws HttpRPCException{
        try {
            JsonbProvider.provider()
                    .create()
                    .withConfig(JsonSerializer.config)
                    .build()
                    .toJson(res, os);
        }catch (Exception ex){
            ex.printStackTrace();
            throw new HttpRPCException("dsfdsfdsf", HttpRPCException.ILLEGAL_OBJECT_SERIALIZATION);
        }
    }
}

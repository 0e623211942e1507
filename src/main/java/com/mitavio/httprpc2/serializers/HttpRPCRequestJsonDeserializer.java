/*
 * Turns a JSON object into an HttpRPCRequest by reading the keys accessClass, accessMethod, params
 * and deviceId. Params are typed by reflecting on the named method of the named interface, so
 * accessClass and accessMethod must come before params in the JSON. A GenericDeclare annotation on
 * a parameter supplies type arguments for generic parameters. JSON array elements are matched to
 * the method's parameters by position.
 */
package com.mitavio.httprpc2.serializers;

import com.mitavio.httprpc2.HttpRPCRequest;
import com.mitavio.httprpc2.annotations.GenericDeclare;
import com.mitavio.util.LangUtil;

import jakarta.json.bind.JsonbException;
import jakarta.json.bind.serializer.DeserializationContext;
import jakarta.json.bind.serializer.JsonbDeserializer;
import jakarta.json.stream.JsonParser;

import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class HttpRPCRequestJsonDeserializer implements JsonbDeserializer<HttpRPCRequest> {

    @Override
    public HttpRPCRequest deserialize(JsonParser parser,
            DeserializationContext ctx,
            Type rtType) {
        // Types are compared by name; for any other target type the parser is left untouched and
        // null is returned.
        if (!HttpRPCRequest.class.getTypeName().equals(rtType.getTypeName())) {
            return null;
        }
        HttpRPCRequest req = new HttpRPCRequest();
        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            if (event == JsonParser.Event.KEY_NAME) {
                String name = parser.getString();

                // Steps onto the value event, so the reads below see the value rather than the
                // key.
                parser.next();
                if (name.equals("accessClass")) {
                    String value = ctx.deserialize(String.class, parser);
                    req.setAccessClass(value);
                    continue;
                }
                if (name.equals("accessMethod")) {
                    String value = ctx.deserialize(String.class, parser);
                    req.setAccessMethod(value);
                    continue;
                }
                if (name.equals("params")) {
                    try {
                        // 只加载不初始化，且只接受接口：服务都是以接口调用的
                        Class clz = Class.forName(req.getAccessClass(), false, HttpRPCRequestJsonDeserializer.class.getClassLoader());
                        if (!clz.isInterface()) {
                            throw new IllegalArgumentException(clz + " is no service interface");
                        }
                        // The method is looked up by name alone, and its declared parameter types
                        // and annotations drive how each element is read.
                        Method m = LangUtil.getWeakMethodFromClass(clz, req.getAccessMethod());
                        Class[] prms = m.getParameterTypes();
                        List<Object> values = new ArrayList<>();

                        Annotation[][] paramAnnos = m.getParameterAnnotations();
                        // i indexes both prms and paramAnnos; more array elements than parameters
                        // makes prms[i] throw, which is reported as a JsonbException.
                        int i = 0;
                        while (parser.hasNext()) {
                            JsonParser.Event ev = parser.next();
                            // A method with no parameters stops at the first event and records an
                            // empty list.
                            if (ev == JsonParser.Event.END_ARRAY || prms.length == 0) {
                                break;
                            }

                            // Stays empty unless the parameter carries a GenericDeclare, whose
                            // paramTypes then serve as the type arguments.
                            Class[] paramGeneric = new Class[]{};
                            Class param = prms[i];
                            Annotation[] annos = paramAnnos[i];

                            for (Annotation annotation : annos) {
                                if (annotation instanceof GenericDeclare gd) {
                                    paramGeneric = gd.paramTypes();
                                    break;
                                }
                            }

                            if (ev == JsonParser.Event.START_OBJECT) {
                                // Example: a Map parameter declaring String and Integer is read
                                // through a ParameterizedType built from Map and those two
                                // arguments.
                                if (paramGeneric != null && paramGeneric.length > 0) {
                                    ParameterizedType pt = LangUtil.parameterizeWithOwner(null, param, paramGeneric);
                                    Object o = ctx.deserialize(pt, parser);
                                    values.add(o);
                                } else {
                                    Object o = ctx.deserialize(prms[i], parser);
                                    values.add(o);
                                }
                                i++;
                                continue;
                            }

                            // Scalars are read as the raw parameter class, and declared generics
                            // are ignored.
                            if (ev == JsonParser.Event.VALUE_STRING || ev == JsonParser.Event.VALUE_FALSE || ev == JsonParser.Event.VALUE_NUMBER || ev == JsonParser.Event.VALUE_TRUE) {
                                Object o = ctx.deserialize(prms[i], parser);
                                values.add(o);
                                i++;
                                continue;
                            }

                            if (ev == JsonParser.Event.VALUE_NULL) {
                                // A null entry keeps later values aligned with their parameter
                                // positions.
                                values.add(null);
                                i++;
                                continue;
                            }

                            if (ev == JsonParser.Event.START_ARRAY) {

                                if (paramGeneric != null && paramGeneric.length > 0) {

                                    // Only List, Set and Collection get a parameterized type; any
                                    // other parameter with generics is read as a generic array of
                                    // the first declared type only.
                                    if (param.equals(List.class) || param.equals(Set.class) || param.equals(Collection.class)) {

                                        ParameterizedType pt = LangUtil.parameterizeWithOwner(null, param, paramGeneric);
                                        Object o = ctx.deserialize(pt, parser);
                                        values.add(o);

                                    } else {
                                        GenericArrayType pt = LangUtil.genericArrayTypeWithOwner(paramGeneric[0]);
                                        Object o = ctx.deserialize(pt, parser);
                                        values.add(o);
                                    }

                                } else {
                                    Object o = ctx.deserialize(prms[i], parser);
                                    values.add(o);
                                }
                                i++;
                                continue;
                            }

                        }
                        // Reached only when every element was read without an exception.
                        req.setParams(values);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure while resolving or reading params is rethrown with the
                        // target class and method named in the message.
                        throw new JsonbException("params of " + req.getAccessClass() + "." + req.getAccessMethod() + " can't be read", ex);
                    }
                }
                if (name.equals("deviceId")) {
                    // Read directly from the parser, so the value must be a JSON string or number;
                    // other values make getString throw.
                    String value = parser.getString();
                    req.setDeviceId(value);
                }
            }
        }
        return req;
    }

}

/*
 * Turns a JSON request object into an HttpRPCRequest, decoding each element of "params" as the
 * type of the matching parameter of the target interface method. The parser is walked event by
 * event, and the method is found by reflection from the accessClass and accessMethod already read.
 * @GenericDeclare on a parameter supplies type arguments for generic containers.
 */
package com.mitavio.httprpc2.serializers;

import com.mitavio.httprpc2.HttpRPCRequest;
import com.mitavio.httprpc2.annotations.GenericDeclare;
import com.mitavio.util.LangUtil;

import jakarta.json.bind.JsonbException;
import jakarta.json.bind.serializer.DeserializationContext;
import jakarta.json.bind.serializer.JsonbDeserializer;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 提供更加细粒度的控制参数的值如何注入的
 */
public class HttpRPCRequestDeserializer implements JsonbDeserializer<HttpRPCRequest> {
	/**
	 * @param parser 表示当前解析的进度，是个JsonParser
	 *
	 * @param rtType 运行时要反序列化的类型
	 */
	@Override
	public HttpRPCRequest deserialize(JsonParser parser, DeserializationContext ctx, Type rtType) {

		// Only the exact HttpRPCRequest type is handled; any other runtime type yields null.
		if (!HttpRPCRequest.class.getTypeName().equals(rtType.getTypeName())){
			return null;
		}
		HttpRPCRequest req = new HttpRPCRequest();
		while (parser.hasNext()){
			JsonParser.Event event = parser.next();
			// 通过判断事件的类型来进行自定义解析和赋值
			if (event == JsonParser.Event.KEY_NAME) {
				String name = parser.getString();
				// 游标向前跳一步
				parser.next();
				if (name.equals("accessClass")) {
					String value = ctx.deserialize(String.class, parser);
					req.setAccessClass(value);
				}
				else if (name.equals("accessMethod")) {
					String value = ctx.deserialize(String.class, parser);
					req.setAccessMethod(value);
				}
				else if (name.equals("params")){
					// accessClass must appear before params in the JSON: if it is still null here,
					// Class.forName throws and the whole read fails.
					try {
						// 只加载不初始化，且只接受接口：服务都是以接口调用的
						Class clz = Class.forName(req.getAccessClass(), false, HttpRPCRequestDeserializer.class.getClassLoader());
						if (!clz.isInterface()) {
							throw new IllegalArgumentException(clz + " is no service interface");
						}
						Method m = LangUtil.getWeakMethodFromClass(clz, req.getAccessMethod());
						Class[] prms = m.getParameterTypes();
						List<Object> values = new ArrayList<>();
						/**获取当前方法的参数的注解*/
						Annotation[][] paramAnnos = m.getParameterAnnotations();
						// i is the index of the next method parameter to fill; it advances once
						// per array element, so element k is decoded as parameter k.
						int i = 0;
						while (parser.hasNext()){
							Event ev1 = parser.next();
							// A method without parameters stops at the first event, which for an
							// empty array is its END_ARRAY.
							if (ev1 == Event.END_ARRAY || prms.length == 0)
								break;
							Class[] paramGeneric = new Class[]{};
							Class param = prms[i];
							Annotation[] annos = paramAnnos[i];
							for (Annotation annotation : annos) {
								if (annotation instanceof GenericDeclare gd) {
									paramGeneric = gd.paramTypes();
									break;
								}
							}
							// For example, a Map parameter with @GenericDeclare(paramTypes =
							// {String.class, Foo.class}) is decoded as Map<String, Foo> rather
							// than as a raw Map.
							if (ev1 == Event.START_OBJECT){
								if (paramGeneric != null && paramGeneric.length > 0){
									ParameterizedType pt = LangUtil.parameterizeWithOwner(null, param, paramGeneric);
									Object o = ctx.deserialize(pt, parser);
									values.add(o);
								}else {
									Object o = ctx.deserialize(prms[i], parser);
									values.add(o);
								}
								++i;
							}
							else if (ev1 == Event.VALUE_STRING
									|| ev1 == Event.VALUE_FALSE
									|| ev1 == Event.VALUE_NUMBER
									|| ev1 == Event.VALUE_TRUE){
								Object o = ctx.deserialize(prms[i], parser);
								values.add(o);
								++i;
							}
							else if (ev1 == Event.VALUE_NULL){
								// A JSON null still fills its slot, so later elements stay aligned
								// with their parameters.
								values.add(null);
								++i;
							}
							else if (ev1 == Event.START_ARRAY){
								// A List, Set or Collection parameter declared with Foo becomes
								// List<Foo> and so on; any other parameter is read as an array of
								// the first declared class only.
								if (paramGeneric != null && paramGeneric.length > 0){
									if (param.equals(List.class) || param.equals(Set.class) || param.equals(Collection.class)){
										// 自定义泛型，需在方法参数上用@GenericDeclare声明泛型
										ParameterizedType pt = LangUtil.parameterizeWithOwner(null, param, paramGeneric);
										Object o = ctx.deserialize(pt, parser);
										values.add(o);
									}else {
										// 其他类型按泛型数组反序列化
										GenericArrayType pt = LangUtil.genericArrayTypeWithOwner(paramGeneric[0]);
										Object o = ctx.deserialize(pt, parser);
										values.add(o);
									}
								}
								else{
									Object o = ctx.deserialize(prms[i], parser);
									values.add(o);
								}
								++i;
							}
						}
						req.setParams(values);
					}catch (Exception ex){
						ex.printStackTrace();
						// The message names the target class and method, and the original
						// exception is kept as the cause.
						throw new JsonbException("params of " + req.getAccessClass() + "." + req.getAccessMethod() + " can't be read", ex);
					}

				}
				else if (name.equals("deviceId")){
					// The cursor already sits on the value, so its text is read directly without
					// the context.
					req.setDeviceId(parser.getString());
				}
			}
		}
		return req;
	}
}

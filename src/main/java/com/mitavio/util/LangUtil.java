package com.mitavio.util;

import java.io.InputStream;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * Reflection helpers for finding the methods a remote call names.
 */
public final class LangUtil {

	private LangUtil() {
	}

	/**
	 * How many parameters of the method are of exactly the given type.
	 */
	public static int getParameterTypeCount(Method method, Class type) {
		int count = 0;
		for (Class paramType : method.getParameterTypes()) {
			// Exact match only: a parameter declared as a subclass, such as ByteArrayInputStream,
			// is not counted.
			if (paramType.equals(type)) {
				count++;
			}
		}
		return count;
	}

	public static boolean paramContainsStreamClassType(Method method) {
		return getParameterTypeCount(method, InputStream.class) > 0;
	}

	/**
	 * The first public method of that name, whatever its parameters; null when there is none.
	 */
	public static Method getWeakMethodFromClass(Class clazz, String methodName) {
		// getMethods includes inherited public methods in no set order, so with overloads any one
		// of them may come back.
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(methodName)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * The public method of that name that takes no parameters.
	 */
	public static Method getWeakMethodFromClass(Class clazz, String methodName, Class returnType) {
		// An empty array, not null, so only a method with zero parameters matches.
		return getWeakMethodFromClass(clazz, methodName, new Class[0], returnType);
	}

	/**
	 * The public method of that name whose parameters accept arguments of the given types, boxing
	 * included; a null type stands for a null argument and a null returnType accepts any. Null
	 * when none matches.
	 */
	public static Method getWeakMethodFromClass(Class clazz, String methodName, Class[] paramTypes,
			Class returnType) {
		Method m = MethodUtils.getMatchingAccessibleMethod(clazz, methodName, paramTypes);
		// The declared return type must be assignable to returnType; for example, String passes
		// when Object is asked for.
		if (m == null || (returnType != null && !returnType.isAssignableFrom(m.getReturnType()))) {
			return null;
		}
		return m;
	}

	public static ParameterizedType parameterizeWithOwner(Type owner, Class raw, Class[] typeArguments) {
		return TypeUtils.parameterizeWithOwner(owner, raw, typeArguments);
	}

	/**
	 * The array type whose elements are of the given class, as a generic array type.
	 */
	public static GenericArrayType genericArrayTypeWithOwner(Class componentType) {
		return TypeUtils.genericArrayType(componentType);
	}
}

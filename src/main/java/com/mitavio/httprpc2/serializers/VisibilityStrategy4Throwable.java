/*
 * Hides the stack trace and suppressed-exception data of Throwable from JSON Binding by matching
 * Throwable's own fields and methods by name. The lookup lists are filled lazily on first use
 * under a lock.
 */
package com.mitavio.httprpc2.serializers;

import jakarta.json.bind.config.PropertyVisibilityStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 这个类维护了一个黑名单，比方Exception下面的一些默认数据
 */
public class VisibilityStrategy4Throwable implements PropertyVisibilityStrategy {

	static List<String> fieldsName = List.of("stackTrace", "suppressed");
	static List<String> methodNames = List.of("getStackTrace", "getOurStackTrace", "getSuppressed", "setCause");

	static List<Field> fields = null;
	static List<Method> methods = null;

	@Override
	public boolean isVisible(Field f) {
		initInvisibleFieldsAndMethods();
		if (fields.contains(f)){
			System.out.println("find it:" + f);
			return false;
		}
		// Both branches return false, so binding finds properties only through accessor methods.
		return false;
	}

	@Override
	public boolean isVisible(Method m) {
		initInvisibleFieldsAndMethods();
		if (methods.contains(m)){
			System.out.println("find it:" + m);
			return false;
		}
		// Only Throwable's own declared methods with a listed name are hidden, since List.contains
		// compares with Method.equals; all other methods stay visible.
		return true;
	}

	/**
	 * Runs on every call but fills each list once; synchronized so concurrent first calls do not
	 * build the lists together.
	 */
	private synchronized void initInvisibleFieldsAndMethods(){
		if (fields == null){
			try {
				fields = new ArrayList<>();
				Field[] dfs = Throwable.class.getDeclaredFields();
				Arrays.asList(dfs).stream().forEach(f -> {
					if (fieldsName.contains(f.getName()))
						fields.add(f);
				});
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}

		if (methods == null){
			try {
				methods = new ArrayList<>();
				Method[] dms = Throwable.class.getDeclaredMethods();
				Arrays.asList(dms).stream().forEach(m -> {
					if (methodNames.contains(m.getName()))
						methods.add(m);
				});
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

}

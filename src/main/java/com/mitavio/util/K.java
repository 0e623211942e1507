/*
 * Serializable holder for one value of type T; of creates a holder and stores the value through
 * set.
 */
package com.mitavio.util;

import java.io.Serializable;

public class K<T> implements Serializable {

	private static final long serialVersionUID = -4166004939830572762L;
	private T t;
	
	public static <T> K<T> of(T t){
		K<T> k = new K<T>();
		k.set(t);
		return k;
	}
	
	public void set(T t){
		this.t = t;
	}
	
	public T get(T t){
		return this.t;
	}
}

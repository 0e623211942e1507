/*
 * Mutable serializable container for three independently typed values, filled through the
 * three-argument constructor, the static of factory, or the setters after the no-argument
 * constructor.
 */
package com.mitavio.util;

import java.io.Serializable;

public class KVQ<K, V, Q> implements Serializable {

	private static final long serialVersionUID = -1246412827956197352L;
	
	private K k;
	private V v;
	private Q q;
	
	public static <K, V, Q> KVQ<K, V, Q> of(K k, V v, Q q){
		return new KVQ<K, V, Q>(k, v, q);
	}
	
	/**
	 * Leaves all three values null until the setters run.
	 */
	public KVQ(){
		
	}
	
	public KVQ(K k, V v, Q q){
		this.k = k;
		this.v = v;
		this.q = q;
	}
	
	public K getK() {
		return k;
	}

	public void setK(K k) {
		this.k = k;
	}

	public V getV() {
		return v;
	}

	public void setV(V v) {
		this.v = v;
	}

	public Q getQ() {
		return q;
	}

	public void setQ(Q q) {
		this.q = q;
	}
}

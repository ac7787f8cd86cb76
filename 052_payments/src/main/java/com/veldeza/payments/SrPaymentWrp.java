/*
 * Pairs a provider object with its JSON text, computed once at construction.
 */
package com.veldeza.payments;

public class SrPaymentWrp<T> {

	protected String json;
	private T object;

	public SrPaymentWrp(T object) {
		this.object = object;
		this.json = this.objToString(object);
	}

	/**
	 * The base version yields no JSON, so subclasses override it. Because the constructor calls
	 * it, the override runs before the subclass's fields are initialised.
	 */
	protected String objToString(T object) {
		return "";
	}

	public String getJson() {
		return json;
	}

	public T getObject() {
		return object;
	}

}

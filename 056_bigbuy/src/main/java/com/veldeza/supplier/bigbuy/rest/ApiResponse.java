/*
 * Wraps one parsed API result; the reference is final and may be null.
 */
package com.veldeza.supplier.bigbuy.rest;

public class ApiResponse<T> {
	
	private final T obj;
	
	public ApiResponse(T obj) {
		this.obj = obj;
	}

	public T getObj() {
		return obj;
	}
}

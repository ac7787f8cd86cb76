/*
 * Abstract wrapper over one inventory supply object of type T; subclasses supply its seller SKU
 * and stock quantity.
 */
package com.veldeza.marketplace.amazon;

public abstract class ApiInventorySupply<T> {

	private T object;

	public ApiInventorySupply(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	public abstract String getSellerSku();
	
	public abstract Integer getStockQuantity();

}

/*
 * Wraps one category object of any type and declares how subclasses read its id, its name and
 * whether it has one.
 */
package com.veldeza.marketplace.amazon;

public abstract class ApiCategory<T> {

	private T object;

	public ApiCategory(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	abstract public String getProductCategoryId();

	abstract public String getProductCategoryName();

	abstract public boolean hasProductCategory();
}

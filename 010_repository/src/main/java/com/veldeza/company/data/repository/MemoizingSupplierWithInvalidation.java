/*
 * Caches the delegate's result on the first get, using double-checked locking on a volatile flag
 * so the delegate runs once until invalidated. set stores a value directly, and invalidate clears
 * the flag so the next get calls the delegate again. The flag and value are transient, so a
 * deserialized copy starts empty.
 */
package com.veldeza.company.data.repository;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.annotation.Nullable;

class MemoizingSupplierWithInvalidation<T> implements Supplier<T>, Serializable {
	private final Supplier<T> delegate;
	private transient volatile boolean initialized;
	@Nullable
	private transient T value;
	private static final long serialVersionUID = 0L;

	public MemoizingSupplierWithInvalidation(Supplier<T> delegate) {
		this.delegate = Preconditions.checkNotNull(delegate);
	}

	@Override
	public T get() {
		if (!initialized) {
			synchronized (this) {
				if (!initialized) {
					T t = delegate.get();
					value = t;
					initialized = true;
					return t;
				}
			}
		}
		return value;
	}

	public void set(T value) {
		synchronized (this) {
			this.value = value;
			this.initialized = true;
		}
	}

	public void invalidate() {
		initialized = false;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public String toString() {
		return "Suppliers.memoizeWithInvalidation(" + delegate + ")";
	}
}

/*
 * Caches the result of a delegate Supplier on the first get() and serves it until invalidate()
 * clears the initialized flag; the next get() then calls the delegate again. Only the delegate
 * survives serialization, because the cached value and the flag are transient, so a deserialized
 * copy recomputes on first use.
 */
package com.veldeza.common.guava;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.Nullable;

/** @see com.google.common.base.Suppliers.MemoizingSupplier */
public class MemoizingSupplierWithInvalidation<T> implements Supplier<T>, Serializable,SupplierWithInvalidation<T> {
    private final Supplier<T> delegate;
    private transient volatile boolean initialized;
    // "value" does not need to be volatile; visibility piggy-backs
    // on volatile read of "initialized".
    private transient @Nullable T value;

    public MemoizingSupplierWithInvalidation(Supplier<T> delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public T get() {
        // A 2-field variant of Double Checked Locking.

        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    T t = delegate.get();
                    value = t;
                    // The flag is set after value is written, so a thread that reads initialized
                    // as true also sees the new value.
                    initialized = true;
                    return t;
                }
            }
        }
        return value;
    }

    @Override
    public void invalidate() {
        // The old value stays in place until the next get() replaces it by calling the delegate
        // under the lock.
        initialized = false;
    }

    @Override
    public String toString() {
        return "Suppliers.memoizeWithInvalidation(" + delegate + ")";
    }

    private static final long serialVersionUID = 0;
}

/*
 * A Supplier that can be told to drop its current result through invalidate().
 */
package com.veldeza.common.guava;

import java.util.function.Supplier;

public interface SupplierWithInvalidation<T> extends Supplier<T> {
    public void invalidate();
}

/*
 * Holds one response object in a final field, returned by getObj.
 */
package com.veldeza.supplier.jacob.rest;

public class ApiResponse<T> {

    private final T obj;

    public ApiResponse(T obj) {
        this.obj = obj;
    }

    public T getObj() {
        return obj;
    }
}

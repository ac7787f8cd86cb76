/*
 * Holder for the single result value returned by an API client call.
 */
package com.veldeza.billing.fatturapro.api;

public class ApiResponse<T> {

    private final T obj;

    public ApiResponse(T obj) {
        this.obj = obj;
    }

    public T getObj() {
        return obj;
    }
}

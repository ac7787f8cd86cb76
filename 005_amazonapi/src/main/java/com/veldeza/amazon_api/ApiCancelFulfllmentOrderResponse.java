/*
 * Holds the raw reply to a cancel-fulfillment-order call as a T; subclasses read the request id
 * and success flag from it.
 */
package com.veldeza.amazon_api;

public abstract class ApiCancelFulfllmentOrderResponse<T> {
    private T object;

    public ApiCancelFulfllmentOrderResponse(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public abstract String getRequestId();

    public abstract Boolean getResult();
}

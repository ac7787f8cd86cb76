/*
 * Holds the raw reply to a create-fulfillment-order call as a T; subclasses read the request id
 * and success flag from it.
 */
package com.veldeza.amazon_api;

public abstract class ApiCreateFulfillmentOrderResponse<T> {
    private T object;

    public ApiCreateFulfillmentOrderResponse(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public abstract String getRequestId();

    public abstract Boolean getResult();
}

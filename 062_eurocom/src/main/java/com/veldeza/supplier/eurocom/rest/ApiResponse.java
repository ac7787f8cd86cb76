/*
 * Immutable holder that pairs a payload with request and response transaction ids, all fixed at
 * construction and only readable afterwards.
 */
package com.veldeza.supplier.eurocom.rest;

public class ApiResponse<T> {

    private final String requestTransactionId;
    private final String responseTransactionId;
    private final T obj;

    public ApiResponse(final String requestTransactionId, final String responseTransactionId, final T obj) {
        this.requestTransactionId = requestTransactionId;
        this.responseTransactionId = responseTransactionId;
        this.obj = obj;
    }

    /**
     * This form stores an empty string, not null, as the request transaction id.
     */
    public ApiResponse(final String responseTransactionId, final T obj) {
        this.requestTransactionId = "";
        this.responseTransactionId = responseTransactionId;
        this.obj = obj;
    }

    public T getObj() {
        return this.obj;
    }

    public String getRequestTransactionId() {
        return requestTransactionId;
    }

    public String getResponseTransactionId() {
        return responseTransactionId;
    }
}

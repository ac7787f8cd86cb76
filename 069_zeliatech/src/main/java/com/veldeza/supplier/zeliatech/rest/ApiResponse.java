/*
 * Immutable holder pairing a response object with the transaction id sent in the request and the
 * one returned by the supplier.
 */
package com.veldeza.supplier.zeliatech.rest;

public class ApiResponse<T> {
    private final String requestTransactionId;
    private final String responseTransactionId;
    private final T obj;

    public ApiResponse(String requestTransactionId, String responseTransactionId, T obj) {
        this.requestTransactionId = requestTransactionId;
        this.responseTransactionId = responseTransactionId;
        this.obj = obj;
    }

    /**
     * Sets the request id to an empty string rather than null.
     */
    public ApiResponse(String responseTransactionId, T obj) {
        this.requestTransactionId = "";
        this.responseTransactionId = responseTransactionId;
        this.obj = obj;
    }

    public T getObj() {
        return obj;
    }

    public String getRequestTransactionId() {
        return requestTransactionId;
    }

    public String getResponseTransactionId() {
        return responseTransactionId;
    }
}

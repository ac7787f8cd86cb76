package com.veldeza.supplier.italjapan.rest;

/**
 * Envelope of every server reply; the payload sits under "result".
 */
public class ItaljapanResponse<T> {
    /**
     * T is fixed by the caller. result is null when the key is absent.
     */
    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}

/*
 * Wraps one result object, so every FtpServer operation returns the same envelope.
 */
package com.veldeza.supplier.xpres.ftp;

public class ApiResponse<T> {

    private final T obj;

    public ApiResponse(final T obj) {
        super();
        this.obj = obj;
    }

    public T getObj() {
        return obj;
    }

}

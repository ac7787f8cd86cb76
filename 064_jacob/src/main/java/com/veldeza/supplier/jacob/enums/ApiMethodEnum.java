/*
 * Lists each remote operation with its HTTP verb and its path relative to the base URI.
 * "{orderId}" is a placeholder that matches the orderId key APIServer puts in the path parameters.
 */
package com.veldeza.supplier.jacob.enums;

import org.springframework.http.HttpMethod;

public enum ApiMethodEnum {
    
    /**
     * Submit Order
     */
    createOrder(HttpMethod.POST, ""),

    getDocumentStatus(HttpMethod.GET, "{orderId}"),
    getResponse(HttpMethod.GET, "{orderId}/response"),
    getInvoice(HttpMethod.GET, "{orderId}/invoice"),
    getDispatch(HttpMethod.GET, "{orderId}/dispatch"),
    ;

    private final HttpMethod httpMethod;
    private final String endpoint;

    ApiMethodEnum(HttpMethod httpMethod, String endpoint) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
    }

    public String getEndPoint(){return this.endpoint;};
    public HttpMethod getHttpMethod(){
        return httpMethod;
    }

}

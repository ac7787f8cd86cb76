/*
 * Pairs each remote call with its HTTP verb and relative path. The getOrder path holds {order_ref}
 * and {customer_id} placeholders that a caller must fill before sending.
 */
package com.veldeza.supplier.eprice.enums;

import org.springframework.http.HttpMethod;

public enum ApiMethodEnum {
    createOrder(HttpMethod.POST, "B2C/CreateOrder"),
    getOrder(HttpMethod.GET, "B2C/Orders/{order_ref}/{customer_id}");

    private final HttpMethod httpMethod;
    private final String endpoint;

    ApiMethodEnum(HttpMethod httpMethod, String endpoint) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
    }

    public String getEndPoint() {
        return this.endpoint;
    }

    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }
}

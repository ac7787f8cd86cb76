/*
 * Lists the calls the API client makes, each pairing an HTTP verb with an endpoint path;
 * createOrder posts with an empty endpoint, and buildResponse keys response ids by that endpoint.
 */
package com.veldeza.supplier.eurocom.enums;

import org.springframework.http.HttpMethod;

public enum ApiMethodEnum {

    createOrder(HttpMethod.POST, ""),
    ;

    private final HttpMethod httpMethod;
    private final String endpoint;

    private ApiMethodEnum(HttpMethod httpMethod, String endpoint) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
    }

    public String getEndPoint() {
        return endpoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

}

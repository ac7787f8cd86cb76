/*
 * Pairs each remote action with the HTTP method and the endpoint name used to call it. Both
 * current actions use POST and an endpoint string spelled like the constant itself.
 */
package com.veldeza.billing.fatturapro.enums;

import org.springframework.http.HttpMethod;

public enum ApiMethodEnum {
    testAdePassword(HttpMethod.POST,"testAdePassword"),
    saveDocument(HttpMethod.POST, "saveDocument")
    ;

    private final HttpMethod httpMethod;
    private final String endpoint;

    ApiMethodEnum(HttpMethod httpMethod, String endpoint){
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

/*
 * Pairs each account action with its relative endpoint path and HTTP method; both are POSTs. The
 * constant names equal the method names the launcher dispatches on.
 */
package com.veldeza.marketplace.scaboo.enums;

import org.springframework.http.HttpMethod;

public enum APIMethodEnum {

    activateAccount("status/unsuspend", HttpMethod.POST),

    deactivateAccount("status/suspend", HttpMethod.POST);

    private final HttpMethod httpMethod;
    private final String endpoint;

    APIMethodEnum(String endpoint, HttpMethod httpMethod) {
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

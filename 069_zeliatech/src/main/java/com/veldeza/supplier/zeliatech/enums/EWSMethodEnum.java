/*
 * Lists the same operations as the other method table, with HTTP verb, relative path and an
 * authorization flag, but without a token type. Paths have no b2bops prefix, and login is the only
 * entry sent without authorization.
 */
package com.veldeza.supplier.zeliatech.enums;

import org.springframework.http.HttpMethod;

public enum EWSMethodEnum {
    authenticate(HttpMethod.POST, "login", Boolean.FALSE),
    submitOrder(HttpMethod.POST, "orders", Boolean.TRUE),
    getOrder(HttpMethod.GET, "orders/{id}", Boolean.TRUE),
    getDeliveryNote(HttpMethod.GET, "deliverynotes/{id}", Boolean.TRUE),
    getFreightForwaders(HttpMethod.GET, "orders/freightForwading/Shippers", Boolean.TRUE)
    ;

    private final HttpMethod httpMethod;
    private final String endpoint;
    private final Boolean needAuthorization;

    private EWSMethodEnum(HttpMethod httpMethod, String endpoint, Boolean needAuthorization) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
        this.needAuthorization = needAuthorization;
    }

    public String getEndPoint() {
        return endpoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public Boolean getNeedAuthorization() {
        return needAuthorization;
    }
}

/*
 * Lists each remote operation with its HTTP verb, its endpoint path relative to the service base,
 * whether it needs an authorization token, and which kind of token. Paths with {id} hold a
 * placeholder for a path parameter.
 */
package com.veldeza.supplier.zeliatech.enums;

import org.springframework.http.HttpMethod;

public enum EWCMethodEnum {
    /**
     * Only this entry is marked as not needing authorization. Authenticate still sends the
     * application token, while every order and delivery-note call uses the dealer token.
     */
    refreshAppToken(HttpMethod.POST, "authentication/refresh", Boolean.FALSE, TokenTypeEnum.application),
    authenticate(HttpMethod.POST, "authentication/dealer/auth", Boolean.TRUE, TokenTypeEnum.application),
    submitOrder(HttpMethod.POST, "b2bops/orders", Boolean.TRUE, TokenTypeEnum.dealer),
    getOrder(HttpMethod.GET, "b2bops/orders/{id}", Boolean.TRUE, TokenTypeEnum.dealer),
    getDeliveryNote(HttpMethod.GET, "b2bops/deliverynotes/{id}", Boolean.TRUE, TokenTypeEnum.dealer),
    getFreightForwaders(HttpMethod.GET, "b2bops/orders/freightForwading/Shippers", Boolean.TRUE, TokenTypeEnum.dealer)
    ;

    private final HttpMethod httpMethod;
    private final String endpoint;
    /**
     * A boxed Boolean, so callers compare values rather than references.
     */
    private final Boolean needAuthorization;
    private final TokenTypeEnum authorizationType;

    private EWCMethodEnum(HttpMethod httpMethod, String endpoint, Boolean needAuthorization, TokenTypeEnum authorizationType) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
        this.needAuthorization = needAuthorization;
        this.authorizationType = authorizationType;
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

    public TokenTypeEnum getAuthorizationType() {
        return authorizationType;
    }
}

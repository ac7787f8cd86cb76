/*
 * Extends RestRequest with two values for this supplier: a session token and a consumer
 * transaction id. No constructor sets either one, so callers must assign them after construction.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.supplier.zeliatech.enums.EWCMethodEnum;
import com.veldeza.supplier.zeliatech.enums.EWSMethodEnum;

import org.springframework.http.HttpMethod;

public class ZeliatechRestRequest extends RestRequest {

    private String consumerTransactionId;
    private String sessionToken;

    /**
     * This and the next constructor take the HTTP method and endpoint from the given enum constant
     * and pass null as the data key. Each parameter name shadows its enum type name, so
     * EWSMethodEnum here refers to the argument, not the type.
     */
    public ZeliatechRestRequest(String context, String operationDescription, EWSMethodEnum EWSMethodEnum, String urlServer) {
        super(context, operationDescription, EWSMethodEnum.getHttpMethod(), EWSMethodEnum.getEndPoint(), null, urlServer);
    }

    public ZeliatechRestRequest(String context, String operationDescription, EWCMethodEnum EWCMethodEnum, String urlServer) {
        super(context, operationDescription, EWCMethodEnum.getHttpMethod(), EWCMethodEnum.getEndPoint(), null, urlServer);
    }

    /**
     * The only constructor without a server URL. It uses the five-argument RestRequest
     * constructor, which decides what base URL applies.
     */
    public ZeliatechRestRequest(String context, String operationDescription, HttpMethod method, String urlbDefinition, String dataKey) {
        super(context, operationDescription, method, urlbDefinition, dataKey);
    }

    public ZeliatechRestRequest(String context, String operationDescription, HttpMethod method, String urlDefinition, String dataKey, String urlServer) {
        super(context, operationDescription, method, urlDefinition, dataKey, urlServer);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getConsumerTransactionId() {
        return consumerTransactionId;
    }

    public void setConsumerTransactionId(String consumerTransactionId) {
        this.consumerTransactionId = consumerTransactionId;
    }
}

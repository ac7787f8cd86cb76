/*
 * Carries the data of one REST call, adding to RestRequest an optional ApiMethodEnum plus a
 * session token and a consumer transaction id that callers set after construction. Only the
 * ApiMethodEnum constructor records method; the other two leave it null.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.supplier.bigbuy.enums.ApiMethodEnum;

import org.springframework.http.HttpMethod;

public class BigBuyRestRequest extends RestRequest {

    private String consumerTransactionId;

    private ApiMethodEnum method;
    private String sessionToken;

    /**
     * Takes both the HTTP method and the endpoint from the enum and passes a null dataKey to the
     * parent.
     */
    public BigBuyRestRequest(String context, String contextId, ApiMethodEnum method, String urlServer) {
        super(context, contextId, method.getHttpMethod(), method.getEndPoint(), null, urlServer);
        this.method = method;
    }

    /**
     * Uses the parent constructor that takes no urlServer.
     */
    public BigBuyRestRequest(String context, String contextId, HttpMethod method, String endpoint, String dataKey) {
        super(context, contextId, method, endpoint, dataKey);
    }

    public BigBuyRestRequest(String context, String contextId, HttpMethod method, String endpoint, String dataKey, String urlServer) {
        super(context, contextId, method, endpoint, dataKey, urlServer);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * @return the method
     */
    public ApiMethodEnum getMethod() {
        // Null unless the request was built with the ApiMethodEnum constructor.
        return method;
    }

    /**
     * @return the consumerTransactionId
     */
    public String getConsumerTransactionId() {
        return consumerTransactionId;
    }

    /**
     * @param consumerTransactionId the property of {@link BigBuyRestRequest#consumerTransactionId}
     */
    public void setConsumerTransactionId(String consumerTransactionId) {
        this.consumerTransactionId = consumerTransactionId;
    }

}

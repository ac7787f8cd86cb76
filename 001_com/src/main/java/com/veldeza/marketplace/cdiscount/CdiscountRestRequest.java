/*
 * Describes one call to the marketplace REST API for the shared RestRequest machinery. The first
 * constructor takes the verb and path from an ApiMethodEnum constant and passes no data key, while
 * the other two take them raw.
 */
package com.veldeza.marketplace.cdiscount;

import com.veldeza.common.rest.RestRequest;

import org.springframework.http.HttpMethod;

public class CdiscountRestRequest extends RestRequest {

    /**
     * Only the enum-based constructor sets this, so getMethod returns null for requests built from
     * a raw verb and path.
     */
    private ApiMethodEnum method;

    public CdiscountRestRequest(String context, String name, ApiMethodEnum method, String urlServer) {
        super(context, name, method.getHttpMethod(), method.getEndPoint(), null, urlServer);
        this.method = method;
    }

    public CdiscountRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey) {
        super(context, name, method, endpoint, dataKey);
    }

    public CdiscountRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey, String urlServer) {
        super(context, name, method, endpoint, dataKey, urlServer);
    }

    public ApiMethodEnum getMethod() {
        return method;
    }

}

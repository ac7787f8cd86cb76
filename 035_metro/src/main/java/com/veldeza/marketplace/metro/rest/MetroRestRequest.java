/*
 * Extends RestRequest with an optional ApiMethodEnum: one constructor takes the HTTP method and
 * endpoint from the enum and passes a null data key, while the other two take method, endpoint and
 * data key directly.
 */
package com.veldeza.marketplace.metro.rest;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.marketplace.metro.enums.ApiMethodEnum;

import org.springframework.http.HttpMethod;

public class MetroRestRequest extends RestRequest {

    /**
     * Set only by the enum constructor; requests built through the other two constructors return
     * null from getMethod.
     */
    private ApiMethodEnum method;

    public MetroRestRequest(String context, String name, ApiMethodEnum method, String urlServer) {
        super(context, name, method.getHttpMethod(), method.getEndpoint(), null, urlServer);
        this.method = method;
    }


    public MetroRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey) {
        super(context, name, method, endpoint, dataKey);
    }

    public MetroRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey, String urlServer) {
        super(context, name, method, endpoint, dataKey, urlServer);
    }

    /**
     * Returns null unless the request was built from an ApiMethodEnum.
     */
    public ApiMethodEnum getMethod() {
        return method;
    }

}

/*
 * Request type for the SRO v2 client: the HTTP method and endpoint come from a SroApiV2MethodEnum
 * constant, which is kept and returned by getMethod.
 */
package com.veldeza.common.sro_api;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.sro_api.enums.SroApiV2MethodEnum;

public class SroRestRequest extends RestRequest {
    private SroApiV2MethodEnum method;

    public SroRestRequest(String context, String name, SroApiV2MethodEnum method, String urlServer) {
        super(context, name, method.getHttpMethod(), method.getEndpoint(), null, urlServer);
        this.method = method;
    }

    public SroApiV2MethodEnum getMethod() {
        return method;
    }
}

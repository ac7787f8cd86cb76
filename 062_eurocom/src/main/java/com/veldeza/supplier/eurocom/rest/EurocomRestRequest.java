/*
 * REST request whose HTTP method and endpoint come from an enum value, with credentials and
 * consumer transaction id set later through setters.
 */
package com.veldeza.supplier.eurocom.rest;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.supplier.eurocom.enums.ApiMethodEnum;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EurocomRestRequest extends RestRequest {

    private String consumerTransactionId;
    private ApiMethodEnum method;
    private String password;
    private String username;

    /**
     * method must not be null, since its HTTP method and endpoint are read before the field is
     * stored.
     */
    public EurocomRestRequest(String context, String name, ApiMethodEnum method, String urlServer) {
        super(context, name, method.getHttpMethod(), method.getEndPoint(), null, urlServer);
        this.method = method;
    }
}

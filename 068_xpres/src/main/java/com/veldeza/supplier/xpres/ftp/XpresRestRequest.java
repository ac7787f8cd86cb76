/*
 * Extends RestRequest with a consumer transaction id and a session token, both set after
 * construction; the constructor passes all its arguments unchanged to the RestRequest constructor.
 */
package com.veldeza.supplier.xpres.ftp;

import com.veldeza.common.rest.RestRequest;

import lombok.Getter;
import lombok.Setter;

import org.springframework.http.HttpMethod;

@Getter
@Setter
public class XpresRestRequest extends RestRequest {

    private String consumerTransactionId;

    private String sessionToken;

    public XpresRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey, String urlServer) {
        super(context, name, method, endpoint, dataKey, urlServer);
    }

}

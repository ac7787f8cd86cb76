// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.Map;

public class ListOrdersByNextTokenRequest extends MwsRequest {

    private final String nextToken;

    /**
     * Values are fixed here; the library also allows an empty request plus setters.
     */
    public ListOrdersByNextTokenRequest(String sellerId, String nextToken) {
        this.sellerId = sellerId;
        this.nextToken = nextToken;
    }

    @Override
    public String getAction() {
        return "ListOrdersByNextToken";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "NextToken", nextToken);
    }
}

// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.Map;

public class ListOrderItemsRequest extends MwsRequest {

    private final String amazonOrderId;

    /**
     * Values are fixed here; the library also allows an empty request plus setters.
     */
    public ListOrderItemsRequest(String sellerId, String amazonOrderId) {
        this.sellerId = sellerId;
        this.amazonOrderId = amazonOrderId;
    }

    @Override
    public String getAction() {
        return "ListOrderItems";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "AmazonOrderId", amazonOrderId);
    }
}

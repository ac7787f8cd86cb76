// Replacement for the unavailable Amazon MWS client library (Finances API 2015-05-01).
package com.amazon.mws.finances._2015_05_01.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.Map;

import lombok.Setter;

@Setter
public class ListFinancialEventsRequest extends MwsRequest {

    private String amazonOrderId;

    @Override
    public String getAction() {
        return "ListFinancialEvents";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        // Unlike the library's request, only AmazonOrderId is sent.
        put(params, "AmazonOrderId", amazonOrderId);
    }
}

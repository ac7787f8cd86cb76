// Replacement for the unavailable Amazon MWS client library (Sellers API 2011-07-01).
package com.amazonservices.mws.sellers.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.Map;

public class GetServiceStatusRequest extends MwsRequest {

    @Override
    public String getAction() {
        return "GetServiceStatus";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
    }
}

// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.List;
import java.util.Map;

public class GetOrderRequest extends MwsRequest {

    private List<String> amazonOrderId;

    public void setAmazonOrderId(List<String> amazonOrderId) {
        this.amazonOrderId = amazonOrderId;
    }

    @Override
    public String getAction() {
        return "GetOrder";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        putList(params, "AmazonOrderId.Id", amazonOrderId);
    }
}

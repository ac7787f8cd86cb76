// Replacement for the unavailable Amazon MWS client library (Sellers API 2011-07-01).
package com.amazonservices.mws.sellers.model;

import com.amazonservices.mws.client.MwsResponse;

import lombok.Getter;

@Getter
public class GetServiceStatusResponse extends MwsResponse {

    private GetServiceStatusResult getServiceStatusResult;
}

// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import com.amazonservices.mws.client.MwsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * One result per id asked for.
 */
public class GetLowestOfferListingsForASINResponse extends MwsResponse {

    private List<GetLowestOfferListingsForASINResult> getLowestOfferListingsForASINResult = new ArrayList<>();

    public List<GetLowestOfferListingsForASINResult> getGetLowestOfferListingsForASINResult() {
        return getLowestOfferListingsForASINResult;
    }
}

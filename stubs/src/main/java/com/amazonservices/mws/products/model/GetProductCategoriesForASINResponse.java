// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import com.amazonservices.mws.client.MwsResponse;

import lombok.Getter;

@Getter
public class GetProductCategoriesForASINResponse extends MwsResponse {

    private GetProductCategoriesForASINResult getProductCategoriesForASINResult;
}

// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.Map;

import lombok.Setter;

/**
 * Setters only, where the library's request class also offers getters and with-methods.
 */
@Setter
public class GetMyPriceForSKURequest extends MwsRequest {

    private String marketplaceId;
    private SellerSKUListType sellerSKUList;

    @Override
    public String getAction() {
        return "GetMyPriceForSKU";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "MarketplaceId", marketplaceId);
        putList(params, "SellerSKUList.SellerSKU", sellerSKUList != null ? sellerSKUList.getSellerSKU() : null);
    }
}

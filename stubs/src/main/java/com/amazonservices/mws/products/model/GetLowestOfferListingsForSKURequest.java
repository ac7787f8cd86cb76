// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.Map;

import lombok.Setter;

@Setter
public class GetLowestOfferListingsForSKURequest extends MwsRequest {

    private String marketplaceId;
    private SellerSKUListType sellerSKUList;
    private String itemCondition;

    @Override
    public String getAction() {
        return "GetLowestOfferListingsForSKU";
    }

    /**
     * The library's request also takes ExcludeMe, which this stub never sends.
     */
    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "MarketplaceId", marketplaceId);
        putList(params, "SellerSKUList.SellerSKU", sellerSKUList != null ? sellerSKUList.getSellerSKU() : null);
        put(params, "ItemCondition", itemCondition);
    }
}

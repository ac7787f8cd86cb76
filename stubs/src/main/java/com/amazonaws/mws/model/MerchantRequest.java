// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import com.amazonservices.mws.client.MwsRequest;

/**
 * Reports and feeds requests name the seller "Merchant".
 */
public abstract class MerchantRequest extends MwsRequest {

    public void setMerchant(String merchant) {
        this.sellerId = merchant;
    }

    @Override
    protected String getSellerParameter() {
        return "Merchant";
    }
}

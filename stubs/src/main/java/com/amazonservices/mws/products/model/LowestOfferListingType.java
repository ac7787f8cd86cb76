// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import lombok.Getter;

@Getter
public class LowestOfferListingType {

    private Integer numberOfOfferListingsConsidered;
    private Integer sellerFeedbackCount;
    private PriceType price;

    public boolean isSetPrice() {
        return price != null;
    }
}

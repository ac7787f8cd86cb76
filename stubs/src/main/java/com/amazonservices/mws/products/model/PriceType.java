// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import lombok.Getter;

@Getter
public class PriceType {

    private MoneyType landedPrice;
    private MoneyType listingPrice;
    private MoneyType shipping;

    public boolean isSetShipping() {
        return shipping != null;
    }
}

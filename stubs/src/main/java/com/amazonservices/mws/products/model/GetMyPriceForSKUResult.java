// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import lombok.Getter;

@Getter
public class GetMyPriceForSKUResult {

    private String SellerSKU;
    private String status;
    private Product product;
    private Error error;

    public boolean isSetProduct() {
        return product != null;
    }

    public boolean isSetError() {
        return error != null;
    }
}

// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import lombok.Getter;

@Getter
public class GetMatchingProductForIdResult {

    private String id;
    private String idType;
    private String status;
    private ProductList products;
    private Error error;

    public boolean isSetError() {
        return error != null;
    }
}

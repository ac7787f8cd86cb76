// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import java.util.List;

public class SellerSKUListType {

    private List<String> list;

    public void setSellerSKU(List<String> list) {
        this.list = list;
    }

    public List<String> getSellerSKU() {
        return list;
    }
}

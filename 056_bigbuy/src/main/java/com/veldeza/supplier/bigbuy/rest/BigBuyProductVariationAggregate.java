/*
 * Pairs one product variation with its attribute values for the variation CSV row, checking on
 * construction that neither is null and that at least four attributes exist. The row reads
 * attribute indices 0 to 3 directly, so this check is what keeps those reads in range.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductVariation;

import java.util.List;

public class BigBuyProductVariationAggregate {

    private BigBuyProductVariation productVariation;
    private List<String> attributes;

    public BigBuyProductVariationAggregate(BigBuyProductVariation productVariation, List<String> attributes) {
        if(productVariation == null) {
            throw new IllegalArgumentException("productVariation cannot be null");
        }
        if(attributes == null) {
            throw new IllegalArgumentException("attributes cannot be null");
        }
        if(attributes.size() < 4) {
            throw new IllegalArgumentException("attributes size cannot be < 4");
        }
        this.productVariation = productVariation;
        // The list is stored as given, so later changes by the caller are visible through
        // getAttributes.
        this.attributes = attributes;
    }

    public BigBuyProductVariation getProductVariation() {
        return productVariation;
    }

    public List<String> getAttributes() {
        return attributes;
    }
}

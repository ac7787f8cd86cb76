/*
 * Plain JSON bean for one variant of a multivariant product. Jackson fills the id, the description
 * and the price, barcode and attribute lists through the setters, skipping unknown keys, and
 * writes back only non-null fields. Each setter stores the list reference it is given and each
 * getter returns that same reference, so callers and the bean share one list.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A variant of a multivariant product.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductVariant {

    /**
     * Variant id; stock records are matched to variants by this value through their
     * idProductVariant.
     */
    private String id;
    private String description;
    private List<Price> prices;
    private List<Barcode> barcodes;
    /**
     * In the driver test payload, each attribute carries an option description and a value.
     */
    private List<Attribute> attributes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public List<Barcode> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(List<Barcode> barcodes) {
        this.barcodes = barcodes;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }
}

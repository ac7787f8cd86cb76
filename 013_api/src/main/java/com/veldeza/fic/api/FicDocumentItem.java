/*
 * Describes one document line: product reference, text, quantity, prices, discount and VAT type,
 * written as snake_case JSON such as net_price and product_id. All numbers are boxed, so an unset
 * value is null and is left out of the output rather than sent as zero. No totals are computed
 * here; amounts are stored exactly as given.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Row of a document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentItem {
    /**
     * Links the row to a registry product by id; code and name below are stored separately and are
     * not filled from it.
     */
    private Integer productId;
    private String code;
    private String name;
    private String description;
    /**
     * Double, so fractional quantities such as 1.5 can be held.
     */
    private Double qty;
    private String measure;
    /**
     * netPrice and grossPrice are separate values, and neither is computed from the other or from
     * vat, so whoever fills the row must keep them consistent.
     */
    private Double netPrice;
    private Double grossPrice;
    /**
     * Stored as given; nothing here applies it to the prices.
     */
    private Double discount;
    /**
     * Nested object serialized under the vat key.
     */
    private FicVatType vat;

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getQty() {
        return qty;
    }

    public void setQty(Double qty) {
        this.qty = qty;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public Double getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(Double netPrice) {
        this.netPrice = netPrice;
    }

    public Double getGrossPrice() {
        return grossPrice;
    }

    public void setGrossPrice(Double grossPrice) {
        this.grossPrice = grossPrice;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public FicVatType getVat() {
        return vat;
    }

    public void setVat(FicVatType vat) {
        this.vat = vat;
    }
}

/*
 * Carries one order line for sending, written as snake_case JSON such as product_sku and
 * option_sku, with null fields left out.
 */
package com.veldeza.supplier.scaboo.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Unknown incoming fields are ignored on read, so extra keys do not make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OrderSendItem {

    /**
     * Excluded from JSON in both directions; it exists only on the Java object.
     */
    @JsonIgnore
    private Long orderRowId;
    private String productName;
    private String productSku;
    private String optionSku;
    /**
     * Boxed, so an unset quantity is null and is dropped from the JSON rather than sent as 0.
     */
    private Integer quantity;

    public Long getOrderRowId() {
        return orderRowId;
    }

    public void setOrderRowId(Long orderRowId) {
        this.orderRowId = orderRowId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductSku() {
        return productSku;
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }

    public String getOptionSku() {
        return optionSku;
    }

    public void setOptionSku(String optionSku) {
        this.optionSku = optionSku;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}

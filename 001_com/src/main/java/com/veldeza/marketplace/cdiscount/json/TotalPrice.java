/*
 * Holds an offer price and selling price pair as BigDecimal, used by both an order and each of its
 * lines; either stays null when absent from the JSON.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
public class TotalPrice {
    private BigDecimal offerPrice;
    private BigDecimal sellingPrice;

    public BigDecimal getOfferPrice() { return(this.offerPrice); }
    public BigDecimal getSellingPrice() { return(this.sellingPrice); }
}

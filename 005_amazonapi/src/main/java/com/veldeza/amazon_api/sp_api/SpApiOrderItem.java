/*
 * Jackson model of an order item: identifiers, quantities, the money fields for price, tax and
 * discounts, and gift wrap data.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * Order item as returned by getOrderItems; JSON keys are upper camel case, ASIN and SellerSKU
 * keep the API's own casing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
@Getter
@Setter
public class SpApiOrderItem {

    /**
     * Without this, Jackson would derive asin from the getter getASIN, and the naming strategy
     * would write Asin. The explicit name keeps the key ASIN.
     */
    @JsonProperty("ASIN")
    private String ASIN;
    /**
     * The explicit name keeps the key SellerSKU, whatever the naming strategy does.
     */
    @JsonProperty("SellerSKU")
    private String sellerSKU;
    private String orderItemId;
    private String title;
    /**
     * Boxed, so an absent count reads as null, not 0.
     */
    private Integer quantityOrdered;
    private Integer quantityShipped;
    /**
     * Every money field is an SpApiMoney, read from Amount or CurrencyAmount.
     */
    private SpApiMoney itemPrice;
    private SpApiMoney itemTax;
    private SpApiMoney shippingPrice;
    private SpApiMoney shippingTax;
    private SpApiMoney promotionDiscount;
    private SpApiMoney shippingDiscount;
    private ItemBuyerInfo buyerInfo;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    @Getter
    @Setter
    public static class ItemBuyerInfo {
        private SpApiMoney giftWrapPrice;
        private SpApiMoney giftWrapTax;
        private String giftMessageText;
    }
}

/*
 * Models one lowest-price entry from a pricing response. It holds the offer condition, fulfillment
 * channel, customer type and quantity tier, plus three money amounts. Unknown response fields are
 * ignored, and null fields are omitted when written.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiOfferCustomerTypeEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiLowestPrice {
    /**
     * These four fields have no explicit names, so Jackson maps them through the getters and
     * setters under their camelCase names, such as "quantityTier".
     */
    private String condition;
    private String fulfillmentChannel;
    private SpApiOfferCustomerTypeEnum offerType;
    private Integer quantityTier;

    /**
     * The money fields are mapped under capitalised names, unlike the camelCase fields above, so a
     * response mixing both styles binds correctly.
     */
    @JsonProperty("LandedPrice")
    private SpApiMoney landedPrice;
    @JsonProperty("ListingPrice")
    private SpApiMoney listingPrice;
    @JsonProperty("Shipping")
    private SpApiMoney shipping;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getFulfillmentChannel() {
        return fulfillmentChannel;
    }

    public void setFulfillmentChannel(String fulfillmentChannel) {
        this.fulfillmentChannel = fulfillmentChannel;
    }

    public SpApiOfferCustomerTypeEnum getOfferType() {
        return offerType;
    }

    public void setOfferType(SpApiOfferCustomerTypeEnum offerType) {
        this.offerType = offerType;
    }

    public Integer getQuantityTier() {
        return quantityTier;
    }

    public void setQuantityTier(Integer quantityTier) {
        this.quantityTier = quantityTier;
    }

    public SpApiMoney getLandedPrice() {
        return landedPrice;
    }

    public void setLandedPrice(SpApiMoney landedPrice) {
        this.landedPrice = landedPrice;
    }

    public SpApiMoney getListingPrice() {
        return listingPrice;
    }

    public void setListingPrice(SpApiMoney listingPrice) {
        this.listingPrice = listingPrice;
    }

    public SpApiMoney getShipping() {
        return shipping;
    }

    public void setShipping(SpApiMoney shipping) {
        this.shipping = shipping;
    }
}

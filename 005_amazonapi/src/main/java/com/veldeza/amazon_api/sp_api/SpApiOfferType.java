/*
 * Maps one of the offers inside a product pricing result, read by Jackson with explicit property
 * names. The buying price is a full SpApiPriceType with landed, listing and shipping amounts,
 * while the regular price is a single SpApiMoney. Condition, sub-condition and fulfillment channel
 * are kept as raw strings, so any value the service sends is accepted.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiOfferCustomerTypeEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiOfferType {
    /**
     * Only this key is lower camel case; the others here are PascalCase, as in SpApiOfferDetail.
     */
    @JsonProperty("offerType")
    private SpApiOfferCustomerTypeEnum offerType;
    @JsonProperty("BuyingPrice")
    private SpApiPriceType buyingPrice;
    @JsonProperty("RegularPrice")
    private SpApiMoney regularPrice;
    @JsonProperty("FulfillmentChannel")
    private String fulfillmentChannel;
    @JsonProperty("ItemCondition")
    private String itemCondition;
    @JsonProperty("ItemSubCondition")
    private String itemSubCondition;
    /**
     * The same SellerSKU key also appears on SpApiPrice, two levels above this offer in the
     * response.
     */
    @JsonProperty("SellerSKU")
    private String sellerSKU;

    /**
     * Jackson needs this no-argument constructor; values arrive through the setters afterwards.
     */
    public SpApiOfferType() {}

    public SpApiOfferCustomerTypeEnum getOfferType() {
        return offerType;
    }

    public void setOfferType(SpApiOfferCustomerTypeEnum offerType) {
        this.offerType = offerType;
    }

    public SpApiPriceType getBuyingPrice() {
        return buyingPrice;
    }

    public void setBuyingPrice(SpApiPriceType buyingPrice) {
        this.buyingPrice = buyingPrice;
    }

    public SpApiMoney getRegularPrice() {
        return regularPrice;
    }

    public void setRegularPrice(SpApiMoney regularPrice) {
        this.regularPrice = regularPrice;
    }

    public String getFulfillmentChannel() {
        return fulfillmentChannel;
    }

    public void setFulfillmentChannel(String fulfillmentChannel) {
        this.fulfillmentChannel = fulfillmentChannel;
    }

    public String getItemCondition() {
        return itemCondition;
    }

    public void setItemCondition(String itemCondition) {
        this.itemCondition = itemCondition;
    }

    public String getItemSubCondition() {
        return itemSubCondition;
    }

    public void setItemSubCondition(String itemSubCondition) {
        this.itemSubCondition = itemSubCondition;
    }

    public String getSellerSKU() {
        return sellerSKU;
    }

    public void setSellerSKU(String sellerSKU) {
        this.sellerSKU = sellerSKU;
    }
}

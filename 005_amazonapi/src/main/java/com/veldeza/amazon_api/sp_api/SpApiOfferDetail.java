/*
 * Maps one offer entry of a pricing response, with JSON names fixed by @JsonProperty rather than
 * taken from the Java names. Most names are PascalCase, but offerType is read from the lower camel
 * case key "offerType", so the two styles must not be unified. Prices arrive as SpApiMoney and the
 * shipping origin as SpApiShipsFromType; every field stays null when its property is missing and
 * is then left out on output.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiOfferCustomerTypeEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiOfferDetail {
    /**
     * Boolean wrappers rather than primitives, so an absent MyOffer stays null instead of turning
     * into false.
     */
    @JsonProperty("MyOffer")
    private Boolean myOffer;
    @JsonProperty("offerType")
    private SpApiOfferCustomerTypeEnum offerType;
    @JsonProperty("SubCondition")
    private String subCondition;
    @JsonProperty("SellerId")
    private String sellerId;
    @JsonProperty("ConditionNotes")
    private String conditionNotes;
    /**
     * ListingPrice and Shipping are kept as separate amounts; unlike SpApiPriceType, no landed
     * total is held here.
     */
    @JsonProperty("ListingPrice")
    private SpApiMoney listingPrice;
    @JsonProperty("Shipping")
    private SpApiMoney shipping;
    @JsonProperty("ShipsFrom")
    private SpApiShipsFromType shipsFrom;
    @JsonProperty("IsFulfilledByAmazon")
    private Boolean isFulfilledByAmazon;

    /**
     * No-argument constructor Jackson uses before filling the fields through the setters.
     */
    public SpApiOfferDetail() {}

    public Boolean getMyOffer() {
        return myOffer;
    }

    public void setMyOffer(Boolean myOffer) {
        this.myOffer = myOffer;
    }

    public SpApiOfferCustomerTypeEnum getOfferType() {
        return offerType;
    }

    public void setOfferType(SpApiOfferCustomerTypeEnum offerType) {
        this.offerType = offerType;
    }

    public String getSubCondition() {
        return subCondition;
    }

    public void setSubCondition(String subCondition) {
        this.subCondition = subCondition;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getConditionNotes() {
        return conditionNotes;
    }

    public void setConditionNotes(String conditionNotes) {
        this.conditionNotes = conditionNotes;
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

    public SpApiShipsFromType getShipsFrom() {
        return shipsFrom;
    }

    public void setShipsFrom(SpApiShipsFromType shipsFrom) {
        this.shipsFrom = shipsFrom;
    }

    /**
     * Getter and field share the implied name isFulfilledByAmazon, so Jackson applies the field's
     * IsFulfilledByAmazon key to both.
     */
    public Boolean getIsFulfilledByAmazon() {
        return isFulfilledByAmazon;
    }

    public void setIsFulfilledByAmazon(Boolean isFulfilledByAmazon) {
        this.isFulfilledByAmazon = isFulfilledByAmazon;
    }
}

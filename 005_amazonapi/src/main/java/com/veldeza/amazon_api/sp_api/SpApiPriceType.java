/*
 * Groups the three money amounts of a price: landed, listing and shipping, each a SpApiMoney read
 * from its PascalCase key.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiPriceType {
    /**
     * No sum is computed here; LandedPrice is taken as sent and is not checked against
     * ListingPrice plus Shipping.
     */
    @JsonProperty("LandedPrice")
    private SpApiMoney landedPrice;
    @JsonProperty("ListingPrice")
    private SpApiMoney listingPrice;
    @JsonProperty("Shipping")
    private SpApiMoney shipping;

    /**
     * Public no-argument constructor needed by Jackson.
     */
    public SpApiPriceType() {}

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

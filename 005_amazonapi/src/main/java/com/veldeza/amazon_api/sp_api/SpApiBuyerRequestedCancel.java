/*
 * Records whether the buyer asked for a cancellation and the reason given, mapped from PascalCase
 * keys.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiBuyerRequestedCancel {

    /**
     * Null when the key is missing, which is not the same as false.
     */
    @JsonProperty("IsBuyerRequestedCancel")
    private Boolean isBuyerRequestedCancel;

    @JsonProperty("BuyerCancelReason")
    private String buyerCancelReason;

    public SpApiBuyerRequestedCancel() {
    }

    /**
     * Shares the implicit property name isBuyerRequestedCancel with the field, so Jackson merges
     * the two under the key IsBuyerRequestedCancel.
     */
    public Boolean getIsBuyerRequestedCancel() {
        return isBuyerRequestedCancel;
    }

    public void setIsBuyerRequestedCancel(Boolean isBuyerRequestedCancel) {
        this.isBuyerRequestedCancel = isBuyerRequestedCancel;
    }

    public String getBuyerCancelReason() {
        return buyerCancelReason;
    }

    public void setBuyerCancelReason(String buyerCancelReason) {
        this.buyerCancelReason = buyerCancelReason;
    }

}

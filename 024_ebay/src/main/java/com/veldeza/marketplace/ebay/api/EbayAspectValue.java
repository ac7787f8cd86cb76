package com.veldeza.marketplace.ebay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One allowed value of an aspect, as returned by the taxonomy API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EbayAspectValue {
    /**
     * Only localizedValue is mapped; ignoreUnknown drops every other field of the value.
     */
    private String localizedValue;


    public String getLocalizedValue() {
        return localizedValue;
    }

    public void setLocalizedValue(String localizedValue) {
        this.localizedValue = localizedValue;
    }
}

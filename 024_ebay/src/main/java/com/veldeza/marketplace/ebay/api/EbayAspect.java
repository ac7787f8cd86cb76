/*
 * Jackson-bound model of one aspect: its localized name, a constraint object and a list of
 * EbayAspectValue entries. Unknown JSON properties are skipped on read, and null fields are left
 * out on write.
 */
package com.veldeza.marketplace.ebay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EbayAspect {
    private String localizedAspectName;
    private EbayAspectConstraint aspectConstraint;
    /**
     * Stays null when the JSON has no such array, so check it before iterating.
     */
    private List<EbayAspectValue> aspectValues;


    public String getLocalizedAspectName() {
        return localizedAspectName;
    }

    public void setLocalizedAspectName(String localizedAspectName) {
        this.localizedAspectName = localizedAspectName;
    }


    public EbayAspectConstraint getAspectConstraint() {
        return aspectConstraint;
    }

    public void setAspectConstraint(EbayAspectConstraint aspectConstraint) {
        this.aspectConstraint = aspectConstraint;
    }


    public List<EbayAspectValue> getAspectValues() {
        return aspectValues;
    }

    public void setAspectValues(List<EbayAspectValue> aspectValues) {
        this.aspectValues = aspectValues;
    }

}

/*
 * Models a marketplace's tax information as a list of tax classifications, read from the
 * "TaxClassifications" JSON field.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiMarketplaceTaxInfo {
    /**
     * An explicit name is needed because the JSON key is capitalised. Without it Jackson would
     * look for "taxClassifications" and leave this null.
     */
    @JsonProperty("TaxClassifications")
    private List<SpApiTaxClassification> taxClassifications;

    public List<SpApiTaxClassification> getTaxClassifications() {
        return taxClassifications;
    }

    public void setTaxClassifications(List<SpApiTaxClassification> taxClassifications) {
        this.taxClassifications = taxClassifications;
    }
}

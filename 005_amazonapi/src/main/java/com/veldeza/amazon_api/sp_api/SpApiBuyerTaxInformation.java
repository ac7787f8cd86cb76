/*
 * Holds a buyer's tax details: legal company name, business address, tax registration id and tax
 * office. Each field is stored as plain text under its PascalCase JSON key, and absent keys stay
 * null.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiBuyerTaxInformation {

    @JsonProperty("BuyerLegalCompanyName")
    private String buyerLegalCompanyName;

    /**
     * The address is a single string, not a structured object, so Jackson fails on a nested
     * address object here.
     */
    @JsonProperty("BuyerBusinessAddress")
    private String buyerBusinessAddress;

    /**
     * Kept as text, so any leading zeros or separators in the id are preserved.
     */
    @JsonProperty("BuyerTaxRegistrationId")
    private String buyerTaxRegistrationId;

    @JsonProperty("BuyerTaxOffice")
    private String buyerTaxOffice;

    public SpApiBuyerTaxInformation() {
    }

    /**
     * Each accessor returns or stores the field directly, with no trimming or checks.
     */
    public String getBuyerLegalCompanyName() {
        return buyerLegalCompanyName;
    }

    public void setBuyerLegalCompanyName(String buyerLegalCompanyName) {
        this.buyerLegalCompanyName = buyerLegalCompanyName;
    }

    public String getBuyerBusinessAddress() {
        return buyerBusinessAddress;
    }

    public void setBuyerBusinessAddress(String buyerBusinessAddress) {
        this.buyerBusinessAddress = buyerBusinessAddress;
    }

    public String getBuyerTaxRegistrationId() {
        return buyerTaxRegistrationId;
    }

    public void setBuyerTaxRegistrationId(String buyerTaxRegistrationId) {
        this.buyerTaxRegistrationId = buyerTaxRegistrationId;
    }

    public String getBuyerTaxOffice() {
        return buyerTaxOffice;
    }

    public void setBuyerTaxOffice(String buyerTaxOffice) {
        this.buyerTaxOffice = buyerTaxOffice;
    }

}

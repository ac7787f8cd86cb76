/*
 * Payload of the documents-info reply. It holds default values for a document and for its items,
 * lookup lists of countries, currencies, payment methods, payment accounts, VAT types, measures
 * and languages, and an e-invoice flag. Each list property maps to a snake_case key ending in
 * _list, such as vat_types_list. A missing key leaves the field null rather than an empty list.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentsInfo {
    private FicDocumentInfoDefaults defaultValues;
    private FicDocumentInfoItemDefaults itemsDefaultValues;
    /**
     * Countries and measures arrive as bare strings, while the other lists hold typed objects.
     */
    private List<String> countriesList;
    private List<FicDocumentCurrency> currenciesList;
    private List<FicPaymentMethod> paymentMethodsList;
    private List<FicPaymentAccount> paymentAccountsList;
    private List<FicVatType> vatTypesList;
    private List<String> measuresList;
    private List<FicLanguage> languagesList;
    /**
     * The explicit name pins the key to use_e_invoice instead of leaving the run of capitals in
     * useEInvoice to the snake-case strategy; it applies to both reading and writing.
     */
    @JsonProperty("use_e_invoice")
    private Boolean useEInvoice;

    public FicDocumentInfoDefaults getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(FicDocumentInfoDefaults defaultValues) {
        this.defaultValues = defaultValues;
    }

    public FicDocumentInfoItemDefaults getItemsDefaultValues() {
        return itemsDefaultValues;
    }

    public void setItemsDefaultValues(FicDocumentInfoItemDefaults itemsDefaultValues) {
        this.itemsDefaultValues = itemsDefaultValues;
    }

    /**
     * Getters hand out the stored lists themselves, so callers that modify them change this
     * object.
     */
    public List<String> getCountriesList() {
        return countriesList;
    }

    public void setCountriesList(List<String> countriesList) {
        this.countriesList = countriesList;
    }

    public List<FicDocumentCurrency> getCurrenciesList() {
        return currenciesList;
    }

    public void setCurrenciesList(List<FicDocumentCurrency> currenciesList) {
        this.currenciesList = currenciesList;
    }

    public List<FicPaymentMethod> getPaymentMethodsList() {
        return paymentMethodsList;
    }

    public void setPaymentMethodsList(List<FicPaymentMethod> paymentMethodsList) {
        this.paymentMethodsList = paymentMethodsList;
    }

    public List<FicPaymentAccount> getPaymentAccountsList() {
        return paymentAccountsList;
    }

    public void setPaymentAccountsList(List<FicPaymentAccount> paymentAccountsList) {
        this.paymentAccountsList = paymentAccountsList;
    }

    public List<FicVatType> getVatTypesList() {
        return vatTypesList;
    }

    public void setVatTypesList(List<FicVatType> vatTypesList) {
        this.vatTypesList = vatTypesList;
    }

    public List<String> getMeasuresList() {
        return measuresList;
    }

    public void setMeasuresList(List<String> measuresList) {
        this.measuresList = measuresList;
    }

    public List<FicLanguage> getLanguagesList() {
        return languagesList;
    }

    public void setLanguagesList(List<FicLanguage> languagesList) {
        this.languagesList = languagesList;
    }

    public Boolean getUseEInvoice() {
        return useEInvoice;
    }

    public void setUseEInvoice(Boolean useEInvoice) {
        this.useEInvoice = useEInvoice;
    }
}

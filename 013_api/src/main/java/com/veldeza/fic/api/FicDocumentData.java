/*
 * Jackson-mapped document record used both to send and to receive documents: it holds header
 * values, the counterpart entity, item and payment lists, amounts and e-invoice details. Property
 * names map to snake_case keys, so amountNet becomes amount_net and itemsList becomes items_list.
 * Null fields are left out on write and unknown keys are skipped on read. Every member is a plain
 * getter or setter, with no validation and no derived values.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.fic.api.enums.FicDocumentTypeEnum;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentData {
    /**
     * Boxed, like the other numeric and flag fields, so an unset value stays null and is left out
     * of the written JSON.
     */
    private Integer id;
    private FicDocumentEntity entity;
    /**
     * Typed as an enum, so on read a type string that matches none of its constants fails
     * deserialization unless Jackson is configured otherwise.
     */
    private FicDocumentTypeEnum type;
    private Integer number;
    private String numeration;
    /**
     * Written and read as a plain day string in Rome time: a Date at any hour is reduced to the
     * calendar day it falls on in that zone, and a parsed day becomes midnight there.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "Europe/Rome")
    private Date date;
    private Double amountNet;
    private Double amountVat;
    private FicDocumentCurrency currency;
    private FicDocumentLanguage language;
    private String subject;
    private String visibleSubject;
    /**
     * Lists are held by reference, and the getters return that same list object, so changes made
     * through them show up in this record.
     */
    private List<FicDocumentItem> itemsList;
    private List<FicDocumentPayment> paymentsList;
    private Boolean useGrossPrices;
    private Boolean eInvoice;
    /**
     * Nested e-invoice block, written as its own object under ei_data when set.
     */
    private FicDocumentEIData eiData;
    private Boolean showPayments;
    private Boolean useSplitPayment;
    private String url;
    private String rcCenter;
    private String eiStatus;
    /**
     * Holds the full payment method type, whereas the e-invoice data keeps its payment method as a
     * plain string.
     */
    private FicPaymentMethodFull paymentMethod;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public FicDocumentEntity getEntity() {
        return entity;
    }

    public void setEntity(FicDocumentEntity entity) {
        this.entity = entity;
    }

    public FicDocumentTypeEnum getType() {
        return type;
    }

    public void setType(FicDocumentTypeEnum type) {
        this.type = type;
    }

    public FicDocumentCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(FicDocumentCurrency currency) {
        this.currency = currency;
    }

    public List<FicDocumentItem> getItemsList() {
        return itemsList;
    }

    public void setItemsList(List<FicDocumentItem> itemsList) {
        this.itemsList = itemsList;
    }

    public List<FicDocumentPayment> getPaymentsList() {
        return paymentsList;
    }

    public void setPaymentsList(List<FicDocumentPayment> paymentsList) {
        this.paymentsList = paymentsList;
    }

    public String getNumeration() {
        return numeration;
    }

    public void setNumeration(String numeration) {
        this.numeration = numeration;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Double getAmountNet() {
        return amountNet;
    }

    public void setAmountNet(Double amountNet) {
        this.amountNet = amountNet;
    }

    public Double getAmountVat() {
        return amountVat;
    }

    public void setAmountVat(Double amountVat) {
        this.amountVat = amountVat;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public FicDocumentLanguage getLanguage() {
        return language;
    }

    public void setLanguage(FicDocumentLanguage language) {
        this.language = language;
    }

    public Boolean geteInvoice() {
        return eInvoice;
    }

    public void seteInvoice(Boolean eInvoice) {
        this.eInvoice = eInvoice;
    }

    public FicDocumentEIData getEiData() {
        return eiData;
    }

    public void setEiData(FicDocumentEIData eiData) {
        this.eiData = eiData;
    }

    public Boolean getUseGrossPrices() {
        return useGrossPrices;
    }

    public void setUseGrossPrices(Boolean useGrossPrices) {
        this.useGrossPrices = useGrossPrices;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getVisibleSubject() {
        return visibleSubject;
    }

    public void setVisibleSubject(String visibleSubject) {
        this.visibleSubject = visibleSubject;
    }

    public Boolean getShowPayments() {
        return showPayments;
    }

    public void setShowPayments(Boolean showPayments) {
        this.showPayments = showPayments;
    }

    public Boolean getUseSplitPayment() {
        return useSplitPayment;
    }

    public void setUseSplitPayment(Boolean useSplitPayment) {
        this.useSplitPayment = useSplitPayment;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRcCenter(String rcCenter) {
        this.rcCenter = rcCenter;
    }

    public String getRcCenter() {
        return rcCenter;
    }

    public String getEiStatus() {
        return eiStatus;
    }

    public void setEiStatus(String eiStatus) {
        this.eiStatus = eiStatus;
    }

    public FicPaymentMethodFull getPaymentMethod() {
        return paymentMethod;
    }

    public void setPayment_method(FicPaymentMethodFull paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}

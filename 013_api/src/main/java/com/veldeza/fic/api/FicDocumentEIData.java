/*
 * Electronic-invoice block nested inside document data. It holds the VAT kind, a payment method
 * code, bank details, and a reference to an original document by type, number and date. Keys
 * follow snake_case, for example bank_iban and od_number, and null fields are dropped on write.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.fic.api.enums.FicEIOriginalDocType;
import com.veldeza.fic.api.enums.FicEIVatTypeEnum;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentEIData {
    private FicEIVatTypeEnum vatKind;
    /**
     * A plain string rather than an enum, so any code value is accepted and passed through
     * unchecked; compare the MP-coded payment method enum in this package.
     */
    private String paymentMethod;
    private String bankIban;
    private String bankBeneficiary;
    private FicEIOriginalDocType originalDocumentType;
    private String odNumber;
    /**
     * Uses the same day-only, Rome-time string format as the document date, so both dates
     * serialize the same way.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "Europe/Rome")
    private Date odDate;

    public FicEIVatTypeEnum getVatKind() {
        return vatKind;
    }

    public void setVatKind(FicEIVatTypeEnum vatKind) {
        this.vatKind = vatKind;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getBankBeneficiary() {
        return bankBeneficiary;
    }

    public void setBankBeneficiary(String bankBeneficiary) {
        this.bankBeneficiary = bankBeneficiary;
    }

    public String getBankIban() {
        return bankIban;
    }

    public void setBankIban(String bankIban) {
        this.bankIban = bankIban;
    }

    public FicEIOriginalDocType getOriginalDocumentType() {
        return originalDocumentType;
    }

    public void setOriginalDocumentType(FicEIOriginalDocType originalDocumentType) {
        this.originalDocumentType = originalDocumentType;
    }

    public String getOdNumber() {
        return odNumber;
    }

    public void setOdNumber(String odNumber) {
        this.odNumber = odNumber;
    }

    public Date getOdDate() {
        return odDate;
    }

    public void setOdDate(Date odDate) {
        this.odDate = odDate;
    }
}

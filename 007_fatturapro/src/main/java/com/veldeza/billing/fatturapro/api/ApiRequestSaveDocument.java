/*
 * Payload for saving a document. On top of the base fields it carries the target, ade_password,
 * customer_email, the billing data and payment method under explicit keys, and an optional
 * ade_test. Snake_case names the unannotated fields, and null fields are not sent.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.billing.fatturapro.enums.FpDocumentTypeEnum;
import com.veldeza.billing.fatturapro.enums.PaymentMethodEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ApiRequestSaveDocument extends ApiRequest {

    private FpDocumentTypeEnum target;
    private String adePassword;
    private String customerEmail;
    
    /**
     * A nested object, which the client flattens into form keys such as dati_fattura[field].
     */
    @JsonProperty(value = "dati_fattura")
    private FpBillingData billingData;
    
    /**
     * The client sets this to SUCCESS only for sales receipts when the URL contains "demo"; when
     * it is null it is omitted.
     */
    private String adeTest;
    
    @JsonProperty(value = "tipo_pagamento")
    private PaymentMethodEnum paymentMethod;
    
    // getters and setters
    
    public FpDocumentTypeEnum getTarget() {
        // The client also reads this to decide whether ade_test is set.
        return target;
    }

    public void setTarget(FpDocumentTypeEnum target) {
        this.target = target;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public FpBillingData getBillingData() {
        return billingData;
    }

    public void setBillingData(FpBillingData billingData) {
        this.billingData = billingData;
    }

    public String getAdePassword() {
        return adePassword;
    }

    public void setAdePassword(String adePassword) {
        this.adePassword = adePassword;
    }

    public String getAdeTest() {
        return adeTest;
    }

    public void setAdeTest(String adeTest) {
        this.adeTest = adeTest;
    }

    public PaymentMethodEnum getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethodEnum paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}

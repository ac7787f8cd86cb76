/*
 * Extends FicPaymentMethod, so its JSON is one flat object holding id and name plus type, the
 * default flag, the bank fields and ei_payment_method. The same Jackson annotations sit on this
 * class, giving the added fields snake_case names and leaving out the null ones.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Payment method with its bank details and e-invoice code (fieldset detailed).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicPaymentMethodFull extends FicPaymentMethod {
    private String type;
    /**
     * Boxed Boolean, so an absent flag stays null rather than false; through getIsDefault, Jackson
     * names the property is_default.
     */
    private Boolean isDefault;
    /**
     * The bank fields are independent strings, with no check that they belong together.
     */
    private String bankIban;
    private String bankName;
    private String bankBeneficiary;
    /**
     * Serialized as ei_payment_method and kept as a plain string.
     */
    private String eiPaymentMethod;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getBankIban() {
        return bankIban;
    }

    public void setBankIban(String bankIban) {
        this.bankIban = bankIban;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankBeneficiary() {
        return bankBeneficiary;
    }

    public void setBankBeneficiary(String bankBeneficiary) {
        this.bankBeneficiary = bankBeneficiary;
    }

    public String getEiPaymentMethod() {
        return eiPaymentMethod;
    }

    public void setEiPaymentMethod(String eiPaymentMethod) {
        this.eiPaymentMethod = eiPaymentMethod;
    }
}

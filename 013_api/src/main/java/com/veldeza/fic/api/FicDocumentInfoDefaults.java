/*
 * Default values nested in the documents-info payload, read from the use_gross_prices and
 * payment_method keys; either field stays null when its key is missing.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentInfoDefaults {
    private Boolean useGrossPrices;
    /**
     * Uses the short payment method type, not the full one that document data carries.
     */
    private FicPaymentMethod paymentMethod;

    public Boolean getUseGrossPrices() {
        return useGrossPrices;
    }

    public void setUseGrossPrices(Boolean useGrossPrices) {
        this.useGrossPrices = useGrossPrices;
    }

    public FicPaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(FicPaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}

/*
 * Jackson-bound holder for one price entry: a sales mode id, a sales point id and the amount.
 * Unknown JSON fields are ignored on reading, and null properties are omitted on writing.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

/**
 * The Price information for the products variants.
 *
 * 
 */
public class Price {

    private String idSalesMode;
    private Long idSalesPoint;
    /**
     * BigDecimal, so the amount keeps the exact decimal digits parsed from the JSON.
     */
    private BigDecimal value;

    public String getIdSalesMode() {
        return idSalesMode;
    }

    public void setIdSalesMode(String idSalesMode) {
        this.idSalesMode = idSalesMode;
    }

    public Long getIdSalesPoint() {
        return idSalesPoint;
    }

    public void setIdSalesPoint(Long idSalesPoint) {
        this.idSalesPoint = idSalesPoint;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}

/*
 * Jackson holder for the outcome of sending an e-invoice: the sent file name and its date. Unknown
 * keys are ignored, nulls are omitted on write, and names follow snake_case.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

/**
 * Result of sending an e-invoice: file name and sending date; filled by SendEInvoiceResponseDeserializer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SendEInvoiceResponse {
    private String name;
    /**
     * java.util.Date, so it carries an instant rather than a bare calendar day.
     */
    private Date date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

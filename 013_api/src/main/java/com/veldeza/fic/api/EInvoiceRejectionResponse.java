/*
 * Holds the details of an e-invoice rejection as plain fields: reason, status, solution, code and
 * date. The Jackson annotations give the fields snake_case names, ignore unknown keys on input and
 * drop null fields on output.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

/**
 * Why an e-invoice was rejected; filled by EInvoiceRejectionResponseDeserializer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EInvoiceRejectionResponse {
    private String reason;
    /**
     * Named ei_status in JSON under the snake_case rule.
     */
    private String eiStatus;
    private String solution;
    private String code;
    /**
     * Has no JsonFormat pattern, unlike the dates of FicDocumentPayment and FicReceipt, so it is
     * written in the mapper's default date form.
     */
    private Date date;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getEiStatus() {
        return eiStatus;
    }

    public void setEiStatus(String eiStatus) {
        this.eiStatus = eiStatus;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

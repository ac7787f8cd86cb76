/*
 * Maps one instalment with its amount, dates, status and account as snake_case JSON such as
 * due_date and payment_account. Both dates are written as day-only strings read in the Europe/Rome
 * zone, and the status goes through FicPaymentStatusEnum.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.fic.api.enums.FicPaymentStatusEnum;

import java.util.Date;

/**
 * Instalment of a document: amount, due and paid dates ("yyyy-MM-dd"), status and account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentPayment {
    private Integer id;
    private Double amount;
    /**
     * Day-only pattern with a fixed zone. A Date is printed as its calendar day in Europe/Rome, so
     * the time part is lost. A parsed string becomes midnight of that day in Rome time, which a
     * UTC view shows as the previous day.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "Europe/Rome")
    private Date dueDate;
    /**
     * Same format and zone as dueDate; when it is null, the paid_date key is not written.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "Europe/Rome")
    private Date paidDate;
    /**
     * Mapped through FicPaymentStatusEnum rather than kept as free text.
     */
    private FicPaymentStatusEnum status;
    /**
     * Nested account object under payment_account.
     */
    private FicPaymentAccount paymentAccount;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(Date paidDate) {
        this.paidDate = paidDate;
    }

    public FicPaymentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(FicPaymentStatusEnum status) {
        this.status = status;
    }

    public FicPaymentAccount getPaymentAccount() {
        return paymentAccount;
    }

    public void setPaymentAccount(FicPaymentAccount paymentAccount) {
        this.paymentAccount = paymentAccount;
    }
}

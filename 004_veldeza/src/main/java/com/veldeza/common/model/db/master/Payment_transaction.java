/*
 * Describes one payment transaction for a company: payment method, payer details, amount,
 * currency, status, confirmation state, refund data and timestamps. The status and payment method
 * setters turn null into none. With the none defaults, those two fields are never null. Extra
 * information arrives as a JSON string. Unlike in the payment entity, it is kept as any JsonNode
 * and may stay null.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.enums.PaymentWaitingConfirmEnum;
import com.veldeza.common.model.db.WithIdAndModified;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Payment_transaction implements MasterTable, WithIdAndModified{

    private static final Logger logger = LoggerFactory.getLogger(Payment_transaction.class);

    public enum STATUS {none,ok,failed,pending,cancelled;}
    public enum PAYMENT_METHOD {credit_card,paypal, none, bank_transfer, sepa_direct_debit;}
    /**
     * Id and company default to 0 rather than null.
     */
    private Long id = 0l;
    private Long company = 0l;
    private STATUS status = STATUS.none;
    private PAYMENT_METHOD payment_method = PAYMENT_METHOD.none;
    private String payer_email = "";
    private String payer_name = "";
    private String payer_id = "";
    private String currency = "";
    private Double amount = 0.0;
    private String note = "";
    private Date transaction_date = null;
    private JsonNode extra_info = null;
    private String trace_info = "";
    /**
     * Stored as the integer code of a PaymentWaitingConfirmEnum constant, not the enum itself; the
     * setter accepts any Integer, including null.
     */
    private Integer waiting_confirm = PaymentWaitingConfirmEnum.NOT_NEEDED.getCode();
    /**
     * Refund fields default to 0.0 and null; no method here ties them to status or amount.
     */
    private Double refund_price = 0.0;
    private Date refund_date = null;

    private Date created = null;
    private Date modified = null;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getCompany() {
        return company;
    }

    public void setCompany(Long company) {
        this.company = company;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        // Null maps to none; together with the none default this keeps status from ever being
        // null.
        if(status == null) {
            this.status = STATUS.none;
            return;
        }
        this.status = status;
    }

    public PAYMENT_METHOD getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(PAYMENT_METHOD payment_method) {
        // Same null-to-none rule as setStatus, so payment_method is never null.
        if(payment_method == null) {
            this.payment_method = PAYMENT_METHOD.none;
            return;
        }
        this.payment_method = payment_method;
    }

    public String getPayer_email() {
        return payer_email;
    }

    public void setPayer_email(String payer_email) {
        this.payer_email = payer_email;
    }

    public String getPayer_name() {
        return payer_name;
    }

    public void setPayer_name(String payer_name) {
        this.payer_name = payer_name;
    }

    public String getPayer_id() {
        return payer_id;
    }

    public void setPayer_id(String payer_id) {
        this.payer_id = payer_id;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getTransaction_date() {
        return transaction_date;
    }

    public void setTransaction_date(Date transaction_date) {
        this.transaction_date = transaction_date;
    }

    /**
     * May return null: the field starts null, blank input sets it to null, and a failed parse
     * keeps whatever was there before.
     */
    public JsonNode getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(String extra_info) {
        // Null or empty input clears the field to null rather than to an empty object.
        if(extra_info== null || extra_info.equals("")  ) {
            this.extra_info = null;
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        JsonNode actualObj = null;
        try {
            // Any JSON value is accepted, so "[1,2]" or "5" is stored as an array or number node;
            // only exceptions thrown by the parser reach the catch blocks.
            actualObj = mapper.readTree(extra_info);
            this.extra_info = actualObj;
        } catch (IOException e) {
            // on a parse error the previous value is kept
            logger.error("error parsing extra_info for payment {}: {}", getId(), extra_info, e);
        } catch (RuntimeException e) {
            // Runtime errors from the parser are handled like IOException: logged with the id and
            // raw text, leaving the field unchanged.
            logger.error("error parsing extra_info for payment {}: {}", getId(), extra_info, e);
        }
    }

    public String getTrace_info() {
        return trace_info;
    }

    public void setTrace_info(String trace_info) {
        this.trace_info = trace_info;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }


    @Override
    public Date getModified() {
        return modified;
    }

    @Override
    public void setModified(Date modified) {
        this.modified = modified;
    }

    public Integer getWaiting_confirm() {
        return waiting_confirm;
    }

    public void setWaiting_confirm(Integer waiting_confirm) {
        this.waiting_confirm = waiting_confirm;
    }

    public Date getRefund_date() {
        return refund_date;
    }

    public Double getRefund_price() {
        return refund_price;
    }

    public void setRefund_date(Date refund_date) {
        this.refund_date = refund_date;
    }

    public void setRefund_price(Double refund_price) {
        this.refund_price = refund_price;
    }
}

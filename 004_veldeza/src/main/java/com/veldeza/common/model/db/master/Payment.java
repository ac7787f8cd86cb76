/*
 * Describes one payment row for a company: amount, currency, status, billing type, due date,
 * refund data, and links by id to a service and a payment transaction. Most fields start at
 * non-null defaults. created, modified, due_date, refund_date, company_sr_service and
 * payment_transaction start as null. Extra information arrives as a JSON string and is kept as an
 * ObjectNode. A blank or bad string leaves an empty object rather than failing, and the getter
 * creates an empty object if none is set.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.WithIdAndModified;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Payment implements MasterTable,WithIdAndModified {

    private static final Logger logger = LoggerFactory.getLogger(Payment.class);

    /**
     * Named codes for manual_payment, which stores a plain Integer rather than this type, so
     * nothing here ties the field to these two values.
     */
    public static final class PAYMENT_TYPE {
        public static final int automatic = 0;
        public static final int manual = 1;
    }

    public enum STATUS {
	none,
	ok,
	pending,
	cancelled;
    }
    
    public enum BILLING_TYPE{
        variable,
        refund,
        none, //which is not normal billing
	prepaid
    }
    
    /**
     * Ids default to 0 rather than null, so an unsaved payment reports id 0.
     */
    private Long id = 0l;
    private Long company = 0l;
    private STATUS status = STATUS.none;
    private Double amount = 0.0;
    private String note = "";
    /**
     * Null until first read or set; getExtra_info and setExtra_info both put an empty ObjectNode
     * here, so neither path hands null to callers.
     */
    private ObjectNode extra_info = null;
    private String trace_info = "";
    private Date created = null;
    private Date modified = null;
    private Long company_sr_service;
    private Long payment_transaction;
    private Date due_date = null;
    private BILLING_TYPE billing_type = BILLING_TYPE.none;
    private String currency = "";
    private Integer manual_payment = 0;//0=automatic,1=manual
    //refund
    private Double refund_price = 0.0;
    private Date refund_date = null;
    
    
    public Payment() {
    }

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

    public ObjectNode getExtra_info() {
        if(extra_info == null) {
            extra_info = JsonNodeFactory.instance.objectNode();
        }
        return extra_info;
    }

    public void setExtra_info(String extra_info) {
        // Only null and the exact empty string skip parsing; any other text, including whitespace,
        // goes to the parser.
        if(extra_info== null || extra_info.equals("")  ) {
            this.extra_info = JsonNodeFactory.instance.objectNode();
            return;
        }
        ObjectMapper mapper = new ObjectMapper();

        try {
            // The cast requires a JSON object: for "[1,2]" readTree yields an array node, the cast
            // throws ClassCastException, and the RuntimeException branch logs it and stores an
            // empty object.
            this.extra_info =   (ObjectNode) mapper.readTree(extra_info);
        } catch (IOException e) {
            // Logs the id and raw text, then replaces any earlier value with an empty object, so a
            // failed update also erases the previous extra info.
            logger.error("error parsing extra_info for payment {}: {}", getId(), extra_info, e);
            this.extra_info = JsonNodeFactory.instance.objectNode();
        } catch (RuntimeException e) {
            logger.error("error parsing extra_info for payment {}: {}", getId(), extra_info, e);
            this.extra_info = JsonNodeFactory.instance.objectNode();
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

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public Long getCompany_sr_service() {
        return company_sr_service;
    }

    public void setCompany_sr_service(Long company_sr_service) {
        this.company_sr_service = company_sr_service;
    }

    public Long getPayment_transaction() {
        return payment_transaction;
    }

    public void setPayment_transaction(Long payment_transaction) {
        this.payment_transaction = payment_transaction;
    }

    public Date getDue_date() {
        return due_date;
    }

    public void setDue_date(Date due_date) {
        this.due_date = due_date;
    }

    public BILLING_TYPE getBilling_type() {
        return billing_type;
    }

    public void setBilling_type(BILLING_TYPE billing_type) {
        this.billing_type = billing_type;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Double getRefund_price() {
        return refund_price;
    }

    public void setRefund_price(Double refund_price) {
        this.refund_price = refund_price;
    }

    public Date getRefund_date() {
        return refund_date;
    }

    public void setRefund_date(Date refund_date) {
        this.refund_date = refund_date;
    }

    /**
     * Returns the raw Integer code; nothing here checks that it is 0 or 1.
     */
    public Integer getManual_payment() {
        return manual_payment;
    }

    public void setManual_payment(Integer manual_payment) {
        this.manual_payment = manual_payment;
    }
}

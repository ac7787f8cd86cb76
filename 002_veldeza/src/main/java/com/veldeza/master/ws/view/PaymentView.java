/*
 * Holds one payment entry as a MasterTable bean, the element type of the debit and credit lists in
 * Company_sr_serviceView. Amounts sit in separate credit and debit fields. TYPE offers the strings
 * "credit" and "debit" for the type field, though setType accepts any string. Most fields start
 * with non-null defaults: empty strings, "none" or zero. setExtra_info takes JSON text and parses
 * it with Jackson; on failure it logs the id and text and keeps the earlier value.
 */
package com.veldeza.master.ws.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.master.MasterTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentView implements MasterTable {

	/**
	 * Shared by all instances and used only in setExtra_info to report parse failures.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PaymentView.class);

	/**
	 * Holds two string constants only; nothing in this class checks the type field against them.
	 */
	public static final class TYPE {
		public static final String CREDIT = "credit";
		public static final String DEBIT = "debit";
	}

	private Long id;
	private Long company;
	/**
	 * status, payment_type and billing_type start as the literal none rather than null, so unset
	 * values still compare as strings.
	 */
	private String status = "none";
	private String payment_type = "none";
	/**
	 * Payer fields, currency, note and trace_info start as empty strings.
	 */
	private String payer_email = "";
	private String payer_name = "";
	private String payer_id = "";
	private String currency = "";
	/**
	 * Both amounts start at 0d, so a side that is never set reads as zero, not null.
	 */
	private Double credit = 0d;
	private Double debit = 0d;
	private String note = "";
	private Date transaction_date = null;
	/**
	 * Null until setExtra_info receives text that parses; empty or null text resets it to null.
	 */
	private JsonNode extra_info = null;
	private String trace_info = "";
	private Date created = null;
	private Date modified = null;
	private Double refund_price = 0d;
	private Date refund_date = null;
	/**
	 * waiting_confirm has no initializer and reads null, while manual_payment below starts at 0.
	 */
	private Integer waiting_confirm;
	private List<String> trace_info_messages;
	private Date due_date = null;
	private String billing_type = "none";
	private Integer manual_payment = 0;
	/**
	 * num_installment, manual_registration, payment_transaction, company_sr_service and type have
	 * no defaults and read null until set.
	 */
	private Integer num_installment;
	private Boolean manual_registration;
	private Long payment_transaction;

	private Long company_sr_service;
	private String type;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompany() {
		return company;
	}

	public void setCompany(Long company) {
		this.company = company;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Double getCredit() {
		return credit;
	}

	public void setCredit(Double credit) {
		this.credit = credit;
	}

	public Double getDebit() {
		return debit;
	}

	public void setDebit(Double debit) {
		this.debit = debit;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public JsonNode getExtra_info() {
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		// Null or empty text clears the field to null, unlike setSetting in
		// Company_sr_serviceView, which substitutes an empty object.
		if (extra_info == null || extra_info.equals("")) {
			this.extra_info = null;
		} else {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode actualObj = null;

			try {
				actualObj = mapper.readTree(extra_info);
				// The field is assigned only when parsing succeeds, so after a failure it keeps
				// whatever value it had before this call.
				this.extra_info = actualObj;
			} catch (IOException e) {
				// The id is read at log time and is null if setId has not run yet. The exception
				// is passed last, so SLF4J logs it with its stack trace.
				logger.error("error parsing extra_info for paymentview {}: {}",this.getId(),extra_info, e);
				actualObj = null;
			} catch (RuntimeException e) {
				logger.error("error parsing extra_info for paymentview {}: {}",this.getId(),extra_info, e);
				actualObj = null;
			}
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

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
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

	public List<String> getTrace_info_messages() {
		return trace_info_messages;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through this view.
	 */
	public void setTrace_info_messages(List<String> trace_info_messages) {
		this.trace_info_messages = trace_info_messages;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPayment_type() {
		return payment_type;
	}

	public void setPayment_type(String payment_type) {
		this.payment_type = payment_type;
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

	public Date getTransaction_date() {
		return transaction_date;
	}

	public void setTransaction_date(Date transaction_date) {
		this.transaction_date = transaction_date;
	}

	public Integer getWaiting_confirm() {
		return waiting_confirm;
	}

	public void setWaiting_confirm(Integer waiting_confirm) {
		this.waiting_confirm = waiting_confirm;
	}

	public Date getDue_date() {
		return due_date;
	}

	public void setDue_date(Date due_date) {
		this.due_date = due_date;
	}

	public String getBilling_type() {
		return billing_type;
	}

	public void setBilling_type(String billing_type) {
		this.billing_type = billing_type;
	}

	public Integer getManual_payment() {
		return manual_payment;
	}

	public void setManual_payment(Integer manual_payment) {
		this.manual_payment = manual_payment;
	}

	public Integer getNum_installment() {
		return num_installment;
	}

	public void setNum_installment(Integer num_installment) {
		this.num_installment = num_installment;
	}

	public Boolean getManual_registration() {
		return manual_registration;
	}

	public void setManual_registration(Boolean manual_registration) {
		this.manual_registration = manual_registration;
	}

	public Long getPayment_transaction() {
		return payment_transaction;
	}

	public void setPayment_transaction(Long payment_transaction) {
		this.payment_transaction = payment_transaction;
	}

	public Long getCompany_sr_service() {
		return company_sr_service;
	}

	public void setCompany_sr_service(Long company_sr_service) {
		this.company_sr_service = company_sr_service;
	}

}

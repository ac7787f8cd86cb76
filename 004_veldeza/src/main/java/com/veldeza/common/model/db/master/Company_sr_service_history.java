/*
 * Holds one history row of a company's service subscription, with a subset of Company_sr_service's
 * pricing, date and settings fields plus two Long payment fields. All fields go through plain
 * getters and setters except the settings, which arrive as text and are parsed into a JSON tree.
 * Unlike Company_sr_service, a parse failure leaves the settings null rather than an empty object,
 * and there is no conversion to a settings object.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Marked deprecated, so code that uses this class compiles with a deprecation warning.
 */
@Deprecated
public class Company_sr_service_history implements MasterTable {
	/**
	 * The ids start at 0 rather than null, while notes has no default and stays null until set.
	 */
	private Long id = 0l;
	private Long company = 0l;
	private Long sr_service = 0l;
	/**
	 * Both payment fields default to 0 and have no counterpart in Company_sr_service.
	 */
	private Long payment_debit = 0l;
	private Long payment_credit = 0l;
	private Double discount = 0.0;
	private Double discount_price_min = 0.0;
	private Double price_overwrite = 0.0;
	private java.util.Date activation_date = null;
	private java.util.Date expiration_date = null;
	private java.util.Date deactivation_date = null;
	private java.util.Date billing_start_date = null;
	private java.util.Date billing_end_date = null;
	private java.util.Date request_date = null;
	private Integer automatic_renew = 0;
	/**
	 * Null until setSetting runs, and it can stay null after it.
	 */
	private JsonNode setting = null;
	private java.util.Date renew_date = null;
	private java.util.Date created = null;
	private java.util.Date modified = null;
	/**
	 * Kept as a raw Integer with a 0 default. Nothing here ties it to SkipPaymentEnum.
	 */
	private Integer skip_payment = 0;
	private String notes;

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompany() {
		return this.company;
	}

	public void setCompany(Long company) {
		this.company = company;
	}

	public Long getSr_service() {
		return this.sr_service;
	}

	public void setSr_service(Long sr_service) {
		this.sr_service = sr_service;
	}

	public Long getPayment_debit() {
		return this.payment_debit;
	}

	public void setPayment_debit(Long payment_debit) {
		this.payment_debit = payment_debit;
	}

	public Long getPayment_credit() {
		return this.payment_credit;
	}

	public void setPayment_credit(Long payment_credit) {
		this.payment_credit = payment_credit;
	}

	public Double getDiscount() {
		return this.discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public Double getDiscount_price_min() {
		return this.discount_price_min;
	}

	public void setDiscount_price_min(Double discount_price_min) {
		this.discount_price_min = discount_price_min;
	}

	public Double getPrice_overwrite() {
		return this.price_overwrite;
	}

	public void setPrice_overwrite(Double price_overwrite) {
		this.price_overwrite = price_overwrite;
	}

	public java.util.Date getActivation_date() {
		return this.activation_date;
	}

	public void setActivation_date(java.util.Date activation_date) {
		this.activation_date = activation_date;
	}

	public java.util.Date getExpiration_date() {
		return this.expiration_date;
	}

	public void setExpiration_date(java.util.Date expiration_date) {
		this.expiration_date = expiration_date;
	}

	public java.util.Date getDeactivation_date() {
		return this.deactivation_date;
	}

	public void setDeactivation_date(java.util.Date deactivation_date) {
		this.deactivation_date = deactivation_date;
	}

	public java.util.Date getBilling_start_date() {
		return this.billing_start_date;
	}

	public void setBilling_start_date(java.util.Date billing_start_date) {
		this.billing_start_date = billing_start_date;
	}

	public java.util.Date getBilling_end_date() {
		return this.billing_end_date;
	}

	public void setBilling_end_date(java.util.Date billing_end_date) {
		this.billing_end_date = billing_end_date;
	}

	public java.util.Date getRequest_date() {
		return this.request_date;
	}

	public void setRequest_date(java.util.Date request_date) {
		this.request_date = request_date;
	}

	public Integer getAutomatic_renew() {
		return this.automatic_renew;
	}

	public void setAutomatic_renew(Integer automatic_renew) {
		this.automatic_renew = automatic_renew;
	}

	/**
	 * Returns null both before any setSetting call and after unparsable input, so callers must
	 * handle null.
	 */
	public JsonNode getSetting() {
		return this.setting;
	}

	/**
	 * Null or empty text is first replaced by "{}", so it parses to an empty object node. The
	 * reassignment changes only the local parameter.
	 */
	public void setSetting(String setting) {

		if (setting == null || setting.equals(""))
			setting = "{}";

		ObjectMapper mapper = new ObjectMapper();
		// Starts null, so a parse failure falls through to storing null. Text such as "{bad"
		// replaces any previous tree with null.
		JsonNode actualObj = null;
		try {
			actualObj = mapper.readTree(setting);
		} catch (IOException e) {
			// unparsable setting is stored as null
		}

		// Runs after the try in both outcomes, so the old tree is always overwritten.
		this.setting = actualObj;
	}

	public java.util.Date getRenew_date() {
		return this.renew_date;
	}

	public void setRenew_date(java.util.Date renew_date) {
		this.renew_date = renew_date;
	}

	public java.util.Date getCreated() {
		return this.created;
	}

	public void setCreated(java.util.Date created) {
		this.created = created;
	}

	public java.util.Date getModified() {
		return this.modified;
	}

	public void setModified(java.util.Date modified) {
		this.modified = modified;
	}

	public Integer getSkip_payment() {
		return  skip_payment;
	}

	public void setSkip_payment(Integer skip_payment) {
		this.skip_payment = skip_payment;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}

/*
 * Carries one company's link to an sr_service as a MasterTable bean. It holds the link's own
 * values (company, sr_service, discounts, price overwrite, dates and flags) plus extra fields:
 * service name, partner details, billing period, prepaid and installment count, due-date bounds,
 * profile, and lists of debit and credit PaymentView entries. Apart from setSetting, each setter
 * stores its argument as given, with no checks and no copying of lists. setSetting is the only way
 * into the setting field and takes JSON text: blank input becomes an empty object and unparseable
 * input leaves the field null. Several fields start with non-null defaults taken from zero or from
 * Company_sr_service enums.
 */
package com.veldeza.master.ws.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.MasterTable;
import com.veldeza.common.model.db.master.Sr_service;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Company_sr_serviceView implements MasterTable {

	private Long id;
	private Long company;
	private Long sr_service;
	/**
	 * Double wrappers with no default, so an absent discount, minimum or overwrite price reads as
	 * null, not 0.
	 */
	private Double discount;
	private Double discount_price_min;
	private Double price_overwrite;

	/**
	 * Every date field here starts null and changes only through its setter; no date is derived
	 * from or checked against another.
	 */
	private Date activation_date = null;
	private Date expiration_date = null;
	private Date deactivation_date = null;
	private Date billing_start_date = null;
	private Date billing_end_date = null;
	private Date request_date = null;
	/**
	 * Defaults to 0, not null, as skip_payment does, so a view built without calling the setter
	 * still reads 0.
	 */
	private Integer automatic_renew = 0;
	/**
	 * Only setSetting(String) writes this field, after parsing; no setter takes a JsonNode.
	 */
	private JsonNode setting = null;
	private Date renew_date = null;
	private Date created = null;
	private Date modified = null;
	private Integer skip_payment = 0;
	private String notes;
	/**
	 * Starts as the integer value of Company_sr_service.ArchivedTypeEnum.valid, read when each
	 * instance is created.
	 */
	private Integer archived = Company_sr_service.ArchivedTypeEnum.valid.getValue();

	/**
	 * Fields from here down to num_installments have no initializer and read null until set;
	 * billing_period uses the Sr_service.BILLING_PERIOD enum rather than an integer code.
	 */
	private String name;
	private Long partner;
	private String partner_name;
	private String service_partner_code;
	private Sr_service.BILLING_PERIOD billing_period;
	private Integer prepaid;
	private Integer num_installments;

	/**
	 * Debits and credits are kept in two separate lists. Both start null, and setDebits and
	 * setCredits store the caller's list itself, so later changes to that list show through this
	 * view.
	 */
	private List<PaymentView> debits;

	private List<PaymentView> credits;

	private Date start_due_date = null;
	private Date end_due_date = null;

	/**
	 * Starts as the integer value of Company_sr_service.PricingTypeEnum.flat; any Integer may be
	 * set afterwards.
	 */
	private Integer pricing_type = Company_sr_service.PricingTypeEnum.flat.getValue();

	/**
	 * Boolean wrappers, so each of these has three states: true, false, or null when never set.
	 */
	private Boolean has_payments;
	private Boolean can_be_changed;

	private Long profile;
	private String profile_code;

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

	public Long getSr_service() {
		return sr_service;
	}

	public void setSr_service(Long sr_service) {
		this.sr_service = sr_service;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public Double getDiscount_price_min() {
		return discount_price_min;
	}

	public void setDiscount_price_min(Double discount_price_min) {
		this.discount_price_min = discount_price_min;
	}

	public Double getPrice_overwrite() {
		return price_overwrite;
	}

	public void setPrice_overwrite(Double price_overwrite) {
		this.price_overwrite = price_overwrite;
	}

	public Date getActivation_date() {
		return activation_date;
	}

	public void setActivation_date(Date activation_date) {
		this.activation_date = activation_date;
	}

	public Date getExpiration_date() {
		return expiration_date;
	}

	public void setExpiration_date(Date expiration_date) {
		this.expiration_date = expiration_date;
	}

	public Date getDeactivation_date() {
		return deactivation_date;
	}

	public void setDeactivation_date(Date deactivation_date) {
		this.deactivation_date = deactivation_date;
	}

	public Date getBilling_start_date() {
		return billing_start_date;
	}

	public void setBilling_start_date(Date billing_start_date) {
		this.billing_start_date = billing_start_date;
	}

	public Date getBilling_end_date() {
		return billing_end_date;
	}

	public void setBilling_end_date(Date billing_end_date) {
		this.billing_end_date = billing_end_date;
	}

	public Date getRequest_date() {
		return request_date;
	}

	public void setRequest_date(Date request_date) {
		this.request_date = request_date;
	}

	public Integer getAutomatic_renew() {
		return automatic_renew;
	}

	public void setAutomatic_renew(Integer automatic_renew) {
		this.automatic_renew = automatic_renew;
	}

	/**
	 * Returns an empty object node after blank input to setSetting, and null after a parse failure
	 * or if setSetting was never called.
	 */
	public JsonNode getSetting() {
		return setting;
	}

	/**
	 * Set the setting value. Expect a string containing a json object
	 * 
	 * @param input
	 */
	public void setSetting(String input) {
		// Null or empty text is replaced with {} so that it parses to an empty ObjectNode instead
		// of leaving setting null.
		if (input == null || input.equals(""))
			input = "{}";
		// A fresh ObjectMapper is built on each call; nothing is shared between calls or
		// instances.
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = null;
		try {
			// For example, the text {"x":1} yields an ObjectNode with one field x holding 1.
			actualObj = mapper.readTree(input);
		} catch (IOException e) {
			// The IOException is not logged or rethrown. The field is still assigned below, so a
			// failed parse replaces any earlier setting with null.
			actualObj = null;
		}
		this.setting = actualObj;
	}

	public Date getRenew_date() {
		return renew_date;
	}

	public void setRenew_date(Date renew_date) {
		this.renew_date = renew_date;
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

	public Integer getSkip_payment() {
		return skip_payment;
	}

	public void setSkip_payment(Integer skip_payment) {
		this.skip_payment = skip_payment;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getArchived() {
		return archived;
	}

	public void setArchived(Integer archived) {
		this.archived = archived;
	}

	public Long getPartner() {
		return partner;
	}

	public void setPartner(Long partner) {
		this.partner = partner;
	}

	public String getPartner_name() {
		return partner_name;
	}

	public void setPartner_name(String partner_name) {
		this.partner_name = partner_name;
	}

	public String getService_partner_code() {
		return service_partner_code;
	}

	public void setService_partner_code(String service_partner_code) {
		this.service_partner_code = service_partner_code;
	}

	public Sr_service.BILLING_PERIOD getBilling_period() {
		return billing_period;
	}

	public void setBilling_period(Sr_service.BILLING_PERIOD billing_period) {
		this.billing_period = billing_period;
	}

	public Integer getPrepaid() {
		return prepaid;
	}

	public void setPrepaid(Integer prepaid) {
		this.prepaid = prepaid;
	}

	public Integer getNum_installments() {
		return num_installments;
	}

	public void setNum_installments(Integer numInstallments) {
		this.num_installments = numInstallments;
		
	}
	public List<PaymentView> getDebits() {
		return debits;
	}

	public void setDebits(List<PaymentView> debits) {
		this.debits = debits;
	}

	public Date getStart_due_date() {
		return start_due_date;
	}

	public void setStart_due_date(Date start_due_date) {
		this.start_due_date = start_due_date;
	}

	public Date getEnd_due_date() {
		return end_due_date;
	}

	public void setEnd_due_date(Date end_due_date) {
		this.end_due_date = end_due_date;
	}

	public List<PaymentView> getCredits() {
		return credits;
	}

	public void setCredits(List<PaymentView> credits) {
		this.credits = credits;
	}

	public Integer getPricing_type() {
		return pricing_type;
	}

	public void setPricing_type(Integer pricing_type) {
		this.pricing_type = pricing_type;
	}

	public Boolean getHas_payments() {
		return has_payments;
	}

	public void setHas_payments(Boolean hasPamyents) {
		this.has_payments = hasPamyents;
	}

	public Boolean getCan_be_changed() {
		return can_be_changed;
	}

	/**
	 * Stores its argument, whatever its parameter name says, into can_be_changed; this class has
	 * no field called has_prepaid_transactions.
	 */
	public void setCan_be_changed(Boolean has_prepaid_transactions) {
		this.can_be_changed = has_prepaid_transactions;
	}

	public Long getProfile() {
		return profile;
	}

	public void setProfile(Long profile) {
		this.profile = profile;
	}

	public String getProfile_code() {
		return profile_code;
	}

	public void setProfile_code(String profile_code) {
		this.profile_code = profile_code;
	}

}

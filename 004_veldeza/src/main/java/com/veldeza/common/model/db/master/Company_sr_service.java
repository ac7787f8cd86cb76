/*
 * Holds one company's subscription to a service: pricing values, a run of activation, expiration,
 * billing, renewal and due dates, status integers, and a JSON settings tree. Settings arrive as
 * text through setSetting, which parses them and falls back to an empty object on empty or
 * unparsable input. The two _settingAs methods convert that tree to and from
 * CompanyServiceSetting, each falling back to a fresh empty value when conversion fails. The
 * integer status fields have nested constant types that give their stored values names.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.veldeza.common.annotation.TrackFields;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.CompanyServiceSetting;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The names are plain strings, and setting.catalog_id reaches into the JSON setting tree. They
 * must match the field names and the JSON key exactly, since the compiler does not check them.
 */
@TrackFields(fields = {"discount","automatic_renew","skip_payment","expiration_date","activation_date","setting.catalog_id","price_overwrite"})
public class Company_sr_service implements MasterTable, WithIdAndModified {

	// notes has no default, so this returns null until setNotes is called.
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	private static final Logger logger = LoggerFactory.getLogger(Company_sr_service.class);
	private Long id = 0l;
	private Long company = 0l;
	private Long sr_service = 0l;
	// Discount, minimum discounted price and price override all default to 0.0 and are stored as
	// given.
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
	// Null until setSetting or _settingAsPOJO assigns it, so getSetting can return null on a fresh
	// object.
	private JsonNode setting = null;
	private java.util.Date renew_date = null;
	private java.util.Date created = null;
	private java.util.Date modified = null;

	// A plain class of int constants for skip_payment: 1 means skip and 0 none. The field itself
	// is an Integer, and setSkip_payment accepts any value.
	public class SkipPaymentEnum{
		public static final int skip = 1; 
		public static final int none = 0;
	}
	private Integer skip_payment = 0;
	private String notes;


	// Maps the archive state to the integer stored in archived: archived is 1 and valid is 0.
	// getValue turns a constant into that integer, while the field stays a raw Integer.
	public enum ArchivedTypeEnum {
		archived(1), valid(0);
		private final int value;

		private ArchivedTypeEnum(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	// Starts as 0, the valid value.
	private Integer archived = ArchivedTypeEnum.valid.getValue();

	private java.util.Date start_due_date = null;

	private java.util.Date end_due_date = null;

	// partner and profile have no default and stay null until set, unlike company, which starts at
	// 0.
	private Long partner;
	// Numeric codes for pricing_type: flat is 1 and flex_fixed is 0.
	public enum PricingTypeEnum{
		flat( 1), flex_fixed(0);

		private final int value;
		private PricingTypeEnum( int value){
			this.value=value;
		}

		public int getValue() {
			return value;
		}
	}
	// Defaults to 1, the flat value. A stored 0 therefore means flex_fixed, not an unset type.
	private Integer pricing_type = PricingTypeEnum.flat.getValue();

	private Long profile;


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

	public JsonNode getSetting() {
		return this.setting;
	}

	// Null or "" gives an empty object. Any other text goes through readTree, so valid JSON of any
	// shape, such as "[1]", is kept as is. Unparsable text is logged with the row's id and company
	// and replaced by an empty object instead of being thrown.
	public void setSetting(String setting) {
		if (setting == null || setting.equals("")) {
			this.setting = JsonNodeFactory.instance.objectNode();
			return;
		}

		try {
			ObjectMapper mapper = new ObjectMapper();
			this.setting = mapper.readTree(setting);
		} catch (IOException e) {
			logger.error("error while loading setting for company_sr_service {} of company {}: ",this.getId(),this.getCompany(),setting, e);
			this.setting = JsonNodeFactory.instance.objectNode();
		}
	}

	// Maps the current tree onto CompanyServiceSetting. A null tree makes convertValue return
	// null, which is replaced by a new CompanyServiceSetting. Any conversion error, such as a tree
	// whose shape does not fit, is swallowed and also yields a new one, so callers always get a
	// non-null object.
	public CompanyServiceSetting _settingAsPojo()  {
		ObjectMapper mapper = new ObjectMapper();
		try {
			CompanyServiceSetting result = mapper.convertValue(this.setting, CompanyServiceSetting.class);
			return result != null ? result : new CompanyServiceSetting();
		} catch (Exception ex) {
			return new CompanyServiceSetting();
		}
	}

	// The reverse of _settingAsPojo; the two names differ only in letter case. The object is
	// converted into a JsonNode that replaces setting, and if conversion throws, setting becomes
	// an empty object. The previous tree is replaced in both cases.
	public void _settingAsPOJO(CompanyServiceSetting setting)  {
		try {
			ObjectMapper mapper = new ObjectMapper();
			this.setting = mapper.convertValue(setting, JsonNode.class);
		} catch (Exception ex) {
			this.setting = JsonNodeFactory.instance.objectNode();
		}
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

	// Compare against SkipPaymentEnum.skip (1) and none (0). The value may also be null if a
	// caller stored null.
	public Integer getSkip_payment() {
		return  skip_payment;
	}

	public void setSkip_payment(Integer skip_payment) {
		this.skip_payment = skip_payment;
	}

	// Compare against ArchivedTypeEnum getValue results: 1 for archived, 0 for valid.
	public Integer getArchived() {
		return this.archived;
	}

	public void setArchived(Integer archived) {
		this.archived = archived;
	}

	public Long getPartner() {
		return this.partner;
	}

	public void setPartner(Long partner) {
		this.partner = partner;
	}

	public java.util.Date getStart_due_date() {
		return this.start_due_date;
	}

	public void setStart_due_date(java.util.Date start_due_date) {
		this.start_due_date = start_due_date;
	}

	public java.util.Date getEnd_due_date() {
		return this.end_due_date;
	}

	public void setEnd_due_date(java.util.Date end_due_date) {
		this.end_due_date = end_due_date;
	}

	public Integer getPricing_type() {
		return this.pricing_type;
	}

	public void setPricing_type(Integer pricing_type) {
		this.pricing_type = pricing_type;
	}

	public Long getProfile() {
		return this.profile;
	}

	public void setProfile(Long profile) {
		this.profile = profile;
	}
}

/*
 * Bean for one row of a company's customer table. It holds the buyer's identity, a main address
 * with contact numbers, a second set of the same data under a _dd suffix, and tax and e-invoice
 * codes. Every text field starts as "" and the id as 0, so a new row has no null text until a
 * setter is handed null. created and modified stay null until set. Keys in JSON input that match
 * no property are dropped instead of failing the read.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Buyer registry of a company, filled from the buyer fields of its orders.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer implements CompanyTable, WithIdAndModified {

	private Long id = 0L;
	/**
	 * Identity fields are stored as given, with no format check on the e-mail.
	 */
	private String buyer_user_id = "";
	private String buyer_email = "";
	private String buyer_name = "";
	/**
	 * Main address, phone and contact numbers. The matching _dd fields below are a second set of
	 * the same data, set on their own; this class never copies one set into the other.
	 */
	private String buyer_address1 = "";
	private String buyer_address2 = "";
	private String buyer_zip = "";
	private String buyer_city = "";
	private String buyer_province = "";
	private String buyer_country = "";
	private String buyer_phone = "";
	private String buyer_fax = "";
	private String buyer_mobile = "";
	/**
	 * Second set, mirroring the buyer_ fields above one for one with a _dd suffix. A field left
	 * unset stays "".
	 */
	private String buyer_name_dd = "";
	private String buyer_address1_dd = "";
	private String buyer_address2_dd = "";
	private String buyer_zip_dd = "";
	private String buyer_city_dd = "";
	private String buyer_province_dd = "";
	private String buyer_country_dd = "";
	private String buyer_phone_dd = "";
	private String buyer_fax_dd = "";
	private String buyer_mobile_dd = "";
	/**
	 * buyer_fiscal_code, buyer_vat, buyer_pec and buyer_invoice_ecode are plain text, stored
	 * exactly as passed, with no validation in this class.
	 */
	private String buyer_fiscal_code = "";
	private String buyer_vat = "";
	private String buyer_pec = "";
	private String buyer_invoice_ecode = "";
	/**
	 * Null until set, unlike the text fields, so code that formats them must allow for null.
	 */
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

	public String getBuyer_user_id() {
		return buyer_user_id;
	}

	/**
	 * Each setter stores its argument as given, null included, so passing null here replaces the
	 * "" default.
	 */
	public void setBuyer_user_id(String buyer_user_id) {
		this.buyer_user_id = buyer_user_id;
	}

	public String getBuyer_email() {
		return buyer_email;
	}

	public void setBuyer_email(String buyer_email) {
		this.buyer_email = buyer_email;
	}

	public String getBuyer_name() {
		return buyer_name;
	}

	public void setBuyer_name(String buyer_name) {
		this.buyer_name = buyer_name;
	}

	public String getBuyer_address1() {
		return buyer_address1;
	}

	public void setBuyer_address1(String buyer_address1) {
		this.buyer_address1 = buyer_address1;
	}

	public String getBuyer_address2() {
		return buyer_address2;
	}

	public void setBuyer_address2(String buyer_address2) {
		this.buyer_address2 = buyer_address2;
	}

	public String getBuyer_zip() {
		return buyer_zip;
	}

	public void setBuyer_zip(String buyer_zip) {
		this.buyer_zip = buyer_zip;
	}

	public String getBuyer_city() {
		return buyer_city;
	}

	public void setBuyer_city(String buyer_city) {
		this.buyer_city = buyer_city;
	}

	public String getBuyer_province() {
		return buyer_province;
	}

	public void setBuyer_province(String buyer_province) {
		this.buyer_province = buyer_province;
	}

	public String getBuyer_country() {
		return buyer_country;
	}

	public void setBuyer_country(String buyer_country) {
		this.buyer_country = buyer_country;
	}

	public String getBuyer_phone() {
		return buyer_phone;
	}

	public void setBuyer_phone(String buyer_phone) {
		this.buyer_phone = buyer_phone;
	}

	public String getBuyer_fax() {
		return buyer_fax;
	}

	public void setBuyer_fax(String buyer_fax) {
		this.buyer_fax = buyer_fax;
	}

	public String getBuyer_mobile() {
		return buyer_mobile;
	}

	public void setBuyer_mobile(String buyer_mobile) {
		this.buyer_mobile = buyer_mobile;
	}

	/**
	 * First of the _dd accessors. Each one mirrors the accessor of the same name without the
	 * suffix and touches only its own field.
	 */
	public String getBuyer_name_dd() {
		return buyer_name_dd;
	}

	public void setBuyer_name_dd(String buyer_name_dd) {
		this.buyer_name_dd = buyer_name_dd;
	}

	public String getBuyer_address1_dd() {
		return buyer_address1_dd;
	}

	public void setBuyer_address1_dd(String buyer_address1_dd) {
		this.buyer_address1_dd = buyer_address1_dd;
	}

	public String getBuyer_address2_dd() {
		return buyer_address2_dd;
	}

	public void setBuyer_address2_dd(String buyer_address2_dd) {
		this.buyer_address2_dd = buyer_address2_dd;
	}

	public String getBuyer_zip_dd() {
		return buyer_zip_dd;
	}

	public void setBuyer_zip_dd(String buyer_zip_dd) {
		this.buyer_zip_dd = buyer_zip_dd;
	}

	public String getBuyer_city_dd() {
		return buyer_city_dd;
	}

	public void setBuyer_city_dd(String buyer_city_dd) {
		this.buyer_city_dd = buyer_city_dd;
	}

	public String getBuyer_province_dd() {
		return buyer_province_dd;
	}

	public void setBuyer_province_dd(String buyer_province_dd) {
		this.buyer_province_dd = buyer_province_dd;
	}

	public String getBuyer_country_dd() {
		return buyer_country_dd;
	}

	public void setBuyer_country_dd(String buyer_country_dd) {
		this.buyer_country_dd = buyer_country_dd;
	}

	public String getBuyer_phone_dd() {
		return buyer_phone_dd;
	}

	public void setBuyer_phone_dd(String buyer_phone_dd) {
		this.buyer_phone_dd = buyer_phone_dd;
	}

	public String getBuyer_fax_dd() {
		return buyer_fax_dd;
	}

	public void setBuyer_fax_dd(String buyer_fax_dd) {
		this.buyer_fax_dd = buyer_fax_dd;
	}

	public String getBuyer_mobile_dd() {
		return buyer_mobile_dd;
	}

	public void setBuyer_mobile_dd(String buyer_mobile_dd) {
		this.buyer_mobile_dd = buyer_mobile_dd;
	}

	public String getBuyer_fiscal_code() {
		return buyer_fiscal_code;
	}

	public void setBuyer_fiscal_code(String buyer_fiscal_code) {
		this.buyer_fiscal_code = buyer_fiscal_code;
	}

	public String getBuyer_vat() {
		return buyer_vat;
	}

	public void setBuyer_vat(String buyer_vat) {
		this.buyer_vat = buyer_vat;
	}

	public String getBuyer_pec() {
		return buyer_pec;
	}

	public void setBuyer_pec(String buyer_pec) {
		this.buyer_pec = buyer_pec;
	}

	public String getBuyer_invoice_ecode() {
		return buyer_invoice_ecode;
	}

	public void setBuyer_invoice_ecode(String buyer_invoice_ecode) {
		this.buyer_invoice_ecode = buyer_invoice_ecode;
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
}

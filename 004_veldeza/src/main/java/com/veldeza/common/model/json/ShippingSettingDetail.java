/*
 * Holds one shipping option's settings read from JSON: flags, fees and VAT, a shipping code,
 * discount options, delivery days and include/exclude location lists. Every field is a wrapper
 * type or a list, so null can mean the field was never set, for example after the no-argument
 * constructor. parse copies each field from the JSON key with the same name through the
 * ParsedEntity helpers and rejects a null node. dummyValues instead assigns a fixed, complete set
 * of values. The remaining methods are plain getters and setters with no checks.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ShippingSettingDetail extends ParsedEntity {
	
	/**
	 * These four flags are read from and written to keys of the same name. This class only stores
	 * them and never acts on them itself.
	 */
	Boolean shipping_fee_in_product_price;
	Boolean delivery_days_from_catalog;
	Boolean fee_additional_from_catalog;
	Boolean shipping_fee_from_catalog;
	/**
	 * These are Boolean rather than boolean, so callers must handle null before unboxing or they
	 * get a NullPointerException.
	 */
	Boolean is_enabled;
	Boolean is_international;
	Boolean is_shipping_discount_option_national_promo;
	Boolean is_shipping_discount_option_international_promo;
	Boolean include_vat;
	/**
	 * Numeric settings are kept as Double so they can be null. dummyValues sets vat_perc to 22,
	 * shipping_fee to 10, and the additional fee and cod_cost to 0.
	 */
	Double vat_perc;
	Double shipping_fee;	
	Double shipping_fee_additional;
	Double cod_cost;
	/**
	 * The shipping code and the two discount option strings are copied from JSON with no
	 * validation.
	 */
	String shipping_code;
	String shipping_discount_option_national;
	String shipping_discount_option_international;
	/**
	 * This is an Integer so an unset value can stay null. dummyValues sets 5.
	 */
	Integer delivery_days;
	/**
	 * The location lists are stored and returned by reference with no copy, so a caller's later
	 * changes to a list show up in this object.
	 */
	List<String> include_locations;
	List<String> exclude_locations;
	
	/**
	 * Leaves every field null.
	 */
	public ShippingSettingDetail() {
		
	}
	
	/**
	 * ShippingSetting.dummyValues builds a detail through this constructor with a null node and
	 * then calls dummyValues on it.
	 */
	public ShippingSettingDetail(JsonNode definition) {
		super(definition);
	}
	public Boolean getIs_enabled() {
		return is_enabled;
	}
	public void setIs_enabled(Boolean is_enabled) {
		this.is_enabled = is_enabled;
	}
	public Boolean getIs_international() {
		return is_international;
	}
	public void setIs_international(Boolean is_international) {
		this.is_international = is_international;
	}
	public Boolean getIs_shipping_discount_option_national_promo() {
		return is_shipping_discount_option_national_promo;
	}
	public void setIs_shipping_discount_option_national_promo(
			Boolean is_shipping_discount_option_national_promo) {
		this.is_shipping_discount_option_national_promo = is_shipping_discount_option_national_promo;
	}
	public Boolean getIs_shipping_discount_option_international_promo() {
		return is_shipping_discount_option_international_promo;
	}
	public void setIs_shipping_discount_option_international_promo(
			Boolean is_shipping_discount_option_international_promo) {
		this.is_shipping_discount_option_international_promo = is_shipping_discount_option_international_promo;
	}
	public Boolean getInclude_vat() {
		return include_vat;
	}
	public void setInclude_vat(Boolean include_vat) {
		this.include_vat = include_vat;
	}
	public Double getShipping_fee() {
		return shipping_fee;
	}
	public void setShipping_fee(Double shipping_fee) {
		this.shipping_fee = shipping_fee;
	}
	public Double getShipping_fee_additional() {
		return shipping_fee_additional;
	}
	public void setShipping_fee_additional(Double shipping_fee_additional) {
		this.shipping_fee_additional = shipping_fee_additional;
	}
	public String getShipping_code() {
		return shipping_code;
	}
	public void setShipping_code(String shipping_code) {
		this.shipping_code = shipping_code;
	}
	public String getShipping_discount_option_national() {
		return shipping_discount_option_national;
	}
	public void setShipping_discount_option_national(
			String shipping_discount_option_national) {
		this.shipping_discount_option_national = shipping_discount_option_national;
	}
	public String getShipping_discount_option_international() {
		return shipping_discount_option_international;
	}
	public void setShipping_discount_option_international(
			String shipping_discount_option_international) {
		this.shipping_discount_option_international = shipping_discount_option_international;
	}
	public Integer getDelivery_days() {
		return delivery_days;
	}
	public void setDelivery_days(Integer delivery_days) {
		this.delivery_days = delivery_days;
	}
	/**
	 * Unlike ShippingSetting.getDetails, this returns null when the list is unset instead of
	 * creating one.
	 */
	public List<String> getInclude_locations() {
		return include_locations;
	}
	public void setInclude_locations(List<String> include_locations) {
		this.include_locations = include_locations;
	}
	public List<String> getExclude_locations() {
		return exclude_locations;
	}
	public void setExclude_locations(List<String> exclude_locations) {
		this.exclude_locations = exclude_locations;
	}
	public Boolean getShipping_fee_in_product_price() {
		return shipping_fee_in_product_price;
	}
	public void setShipping_fee_in_product_price(
			Boolean shipping_fee_in_product_price) {
		this.shipping_fee_in_product_price = shipping_fee_in_product_price;
	}
	public Boolean getDelivery_days_from_catalog() {
		return delivery_days_from_catalog;
	}
	public void setDelivery_days_from_catalog(Boolean delivery_days_from_catalog) {
		this.delivery_days_from_catalog = delivery_days_from_catalog;
	}
	public Boolean getFee_additional_from_catalog() {
		return fee_additional_from_catalog;
	}
	public void setFee_additional_from_catalog(Boolean fee_additional_from_catalog) {
		this.fee_additional_from_catalog = fee_additional_from_catalog;
	}
	public Double getCod_cost() {
		return cod_cost;
	}
	public void setCod_cost(Double cod_cost) {
		this.cod_cost = cod_cost;
	}
	
	public Boolean getShipping_fee_from_catalog() {
		return shipping_fee_from_catalog;
	}

	public void setShipping_fee_from_catalog(Boolean shipping_fee_from_catalog) {
		this.shipping_fee_from_catalog = shipping_fee_from_catalog;
	}

	public Double getVat_perc() {
		return vat_perc;
	}

	public void setVat_perc(Double vat_perc) {
		this.vat_perc = vat_perc;
	}

	/**
	 * Assigns every field, so a detail set up this way has no nulls: enabled, not international,
	 * VAT included at 22, fee 10 with no additional fee or cod_cost, five delivery days, and empty
	 * location lists.
	 */
	public void dummyValues() {
		this.delivery_days_from_catalog = false;
		this.fee_additional_from_catalog = false;
		this.shipping_fee_in_product_price = false;
		this.shipping_fee_from_catalog = false;
		this.is_enabled = true;
		this.is_international = false;
		this.is_shipping_discount_option_national_promo = false;
		this.is_shipping_discount_option_international_promo = false;
		this.include_vat = true;
		this.vat_perc = 22d;
		this.shipping_fee = 10d;
		this.shipping_fee_additional = 0d;
		this.cod_cost = Double.valueOf(0);
		this.shipping_code = "IT_OtherCourier3To5Days";
		this.shipping_discount_option_national = "";
		this.shipping_discount_option_international = "";
		this.delivery_days = 5;
		this.include_locations = new ArrayList<String>();
		this.exclude_locations = new ArrayList<String>();
	}

	@Override
	public void parse(JsonNode n) {
		// Each key string must match its field name, so renaming a field also means changing the
		// key here. Every assignment overwrites the field with the helper's result, so nothing
		// from an earlier parse or dummyValues call is kept.
		if(null != n) {
			this.delivery_days_from_catalog = parseBoolean(n,"delivery_days_from_catalog");
			this.fee_additional_from_catalog = parseBoolean(n,"fee_additional_from_catalog");
			this.shipping_fee_from_catalog = parseBoolean(n,"shipping_fee_from_catalog");
			this.shipping_fee_in_product_price = parseBoolean(n,"shipping_fee_in_product_price");
			
			this.is_enabled = parseBoolean(n,"is_enabled");
			this.is_international = parseBoolean(n,"is_international");
			this.is_shipping_discount_option_national_promo = parseBoolean(n,"is_shipping_discount_option_national_promo");
			this.is_shipping_discount_option_international_promo = parseBoolean(n,"is_shipping_discount_option_international_promo");
			this.include_vat = parseBoolean(n, "include_vat");
			this.shipping_fee = parseDouble(n,"shipping_fee");
			this.vat_perc = parseDouble(n,"vat_perc");
			this.shipping_fee_additional = parseDouble(n,"shipping_fee_additional");
			this.cod_cost = parseDouble(n,"cod_cost");
			this.shipping_code = parseString(n,"shipping_code");
			this.shipping_discount_option_national = parseString(n,"shipping_discount_option_national");
			this.shipping_discount_option_international = parseString(n,"shipping_discount_option_international");
			this.delivery_days = parseInteger(n,"delivery_days");
			// Both lists come from parseStringArray, and any earlier list is replaced rather than
			// merged.
			this.include_locations = parseStringArray(n, "include_locations");
			this.exclude_locations = parseStringArray(n,"exclude_locations");
		} else {
			// A null node throws here rather than leaving the current values in place, which
			// matches ShippingSetting.parse.
			throw new RuntimeException("Input json node can't be null");
		}
	}
}

/*
 * Holds one rule of a shop template as a flat bean: a type and texts, three catalog category
 * names, and start/end pairs for price, weight, quantity and delivery days. It also carries brand,
 * sku and ean strings, an inclusion value, a priority and a free-form setting tree. With no naming
 * strategy, Jackson takes each JSON name from the getter as written, so getRule_type maps to
 * rule_type and getCatalog_category1 to catalog_category1. Unknown properties are ignored.
 */
package com.veldeza.company.template.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.CompanyTable;

@JsonIgnoreProperties(ignoreUnknown = true, allowGetters = true)
public class ShopTemplateRule implements CompanyTable {
	/**
	 * Kept as a raw string; nothing in this class checks it against a set of known types.
	 */
	private String rule_type;
	private String description;
	private String note;
	private String title;
	private String catalog_category1;
	private String catalog_category2;
	private String catalog_category3;
	/**
	 * Each range is a pair of boxed values, so either end can be absent as null, which stays
	 * distinct from zero. The class does not check that start is at most end.
	 */
	private Double price_start;
	private Double price_end;
	private Double weight_start;
	private Double weight_end;
	/**
	 * brands, skus and eans are each stored exactly as received; this class does not split them
	 * into items.
	 */
	private String brands;
	private String skus;
	private String eans;
	/**
	 * An Integer, not a boolean, so it can hold null or any number. This class gives no meaning to
	 * particular values.
	 */
	private Integer inclusive;
	/**
	 * Stored only; nothing in this class orders rules by it.
	 */
	private Integer priority;
	private Double quantity_start;
	private Double quantity_end;
	/**
	 * Unlike the Double ranges above, these bounds are whole numbers of days.
	 */
	private Integer delivery_days_min;
	private Integer delivery_days_max;
	/**
	 * Arbitrary JSON kept as a Jackson tree, so its shape is set entirely by the payload.
	 */
	private ObjectNode setting;

	public String getRule_type() {
		return rule_type;
	}

	public String getDescription() {
		return description;
	}

	public String getNote() {
		return note;
	}

	public String getTitle() {
		return title;
	}

	public String getCatalog_category1() {
		return catalog_category1;
	}

	public String getCatalog_category2() {
		return catalog_category2;
	}

	public String getCatalog_category3() {
		return catalog_category3;
	}

	public Double getPrice_start() {
		return price_start;
	}

	public Double getPrice_end() {
		return price_end;
	}

	public Double getWeight_start() {
		return weight_start;
	}

	public Double getWeight_end() {
		return weight_end;
	}

	public String getBrands() {
		return brands;
	}

	public String getSkus() {
		return skus;
	}

	public String getEans() {
		return eans;
	}

	public Integer getInclusive() {
		return inclusive;
	}

	public Integer getPriority() {
		return priority;
	}

	public Double getQuantity_start() {
		return quantity_start;
	}

	public Double getQuantity_end() {
		return quantity_end;
	}

	public Integer getDelivery_days_min() {
		return delivery_days_min;
	}

	public void setDelivery_days_min(Integer delivery_days_min) {
		this.delivery_days_min = delivery_days_min;
	}

	public Integer getDelivery_days_max() {
		return delivery_days_max;
	}

	public void setDelivery_days_max(Integer delivery_days_max) {
		this.delivery_days_max = delivery_days_max;
	}

	public ObjectNode getSetting() {
		return setting;
	}

	public void setRule_type(String rule_type) {
		this.rule_type = rule_type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCatalog_category1(String catalog_category1) {
		this.catalog_category1 = catalog_category1;
	}

	public void setCatalog_category2(String catalog_category2) {
		this.catalog_category2 = catalog_category2;
	}

	public void setCatalog_category3(String catalog_category3) {
		this.catalog_category3 = catalog_category3;
	}

	public void setPrice_start(Double price_start) {
		this.price_start = price_start;
	}

	public void setPrice_end(Double price_end) {
		this.price_end = price_end;
	}

	public void setWeight_start(Double weight_start) {
		this.weight_start = weight_start;
	}

	public void setWeight_end(Double weight_end) {
		this.weight_end = weight_end;
	}

	public void setBrands(String brands) {
		this.brands = brands;
	}

	public void setSkus(String skus) {
		this.skus = skus;
	}

	public void setEans(String eans) {
		this.eans = eans;
	}

	public void setInclusive(Integer inclusive) {
		this.inclusive = inclusive;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setQuantity_start(Double quantity_start) {
		this.quantity_start = quantity_start;
	}

	public void setQuantity_end(Double quantity_end) {
		this.quantity_end = quantity_end;
	}

	public void setSetting(ObjectNode setting) {
		this.setting = setting;
	}
}

/*
 * Extends the product record with display fields: catalog type and name, marketplace and published
 * marketplace numbers, category existence, listing ids, and lock and erase flags, all through
 * plain accessors.
 */
package com.veldeza.company.ws.view;

import com.veldeza.common.model.db.company.Product;

public class ProductView extends Product {

	private String catalog_type;
	private Integer marketplace;
	private Integer publishedMarketplace;
	private Boolean exist_category;
	private String listing_ids;
	/**
	 * These are Boolean wrappers, so each flag can be null as well as true or false, and callers
	 * must check before unboxing.
	 */
	private Boolean hasFieldsLock;
	private Boolean isErasable;
	private String catalog_name;

	public Boolean getHasFieldsLock() {
		return hasFieldsLock;
	}

	public void setHasFieldsLock(Boolean hasFieldsLock) {
		this.hasFieldsLock = hasFieldsLock;
	}

	public String getCatalog_type() {
		return catalog_type;
	}

	public void setCatalog_type(String catalog_type) {
		this.catalog_type = catalog_type;
	}

	public Integer getMarketplace() {
		return marketplace;
	}

	public void setMarketplace(Integer marketplace) {
		this.marketplace = marketplace;
	}

	public Integer getPublishedMarketplace() {
		return publishedMarketplace;
	}

	public void setPublishedMarketplace(Integer publishedMarketplace) {
		this.publishedMarketplace = publishedMarketplace;
	}

	public Boolean getExist_category() {
		return exist_category;
	}

	public void setExist_category(Boolean exist_category) {
		this.exist_category = exist_category;
	}

	public String getListing_ids() {
		return listing_ids;
	}

	public void setListing_ids(String listing_ids) {
		this.listing_ids = listing_ids;
	}

	/**
	 * Under JavaBeans naming rules, this getter exposes the property as "isErasable", not
	 * "erasable".
	 */
	public Boolean getIsErasable() {
		return isErasable;
	}

	public void setIsErasable(Boolean isErasable) {
		this.isErasable = isErasable;
	}

	public String getCatalog_name() {
		return catalog_name;
	}

	public void setCatalog_name(String catalog_name) {
		this.catalog_name = catalog_name;
	}
	
	
	
}

/*
 * Holds one history record for a listing: ids, the action taken, quantity, price, six
 * shipping-price and six fee slots, delivery days and timestamps. It is a plain bean. Apart from
 * setAction, which interns its argument, every setter stores its argument unchanged and every
 * getter returns the field directly. Unlike Listing, extra_info stays raw text rather than parsed
 * JSON, and there are no indexed slot accessors.
 */
package com.veldeza.common.model.db.company;

import java.util.Date;

public class Listing_history implements CompanyTable {

	////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// action constants ////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static final class ACTION {
		/**
		 * Same action names as Listing.ACTION, declared separately. The action field defaults to
		 * "none", and setAction does not check against these values.
		 */
		public static final String NONE = "none";
		public static final String INSERT = "insert";
		public static final String UPDATE = "update";
		public static final String CLOSE = "close";
		public static final String DELETE = "delete";
	}

	/**
	 * Numeric fields start at 0 and strings at the empty string or "none", so a new record has no
	 * null fields except created and modified.
	 */
	private Long id = 0L;
	private Long product = 0L;
	private Long shop = 0L;
	private Long catalog = 0L;
	private String sku = "";
	private String listing_id = "";
	private String action = "none";
	private Double quantity = 0.0;
	private Double price = 0.0;
	/**
	 * Stored as a plain String with no parsing or validation, so whatever text is set is returned
	 * unchanged.
	 */
	private String extra_info = "";

	private Date created = null;
	private Date modified = null;

	private String uuid = "";

	// shipping prices, maximum 6
	private Double price_shipping1 = 0.0;
	/**
	 * The six shipping and six fee slots mirror Listing's fields but are reachable only through
	 * their numbered getters and setters.
	 */
	private Double price_shipping2 = 0.0;
	private Double price_shipping3 = 0.0;
	private Double price_shipping4 = 0.0;
	private Double price_shipping5 = 0.0;
	private Double price_shipping6 = 0.0;

	// additional fees, maximum 6
	private Double fee_additional1 = 0.0;
	private Double fee_additional2 = 0.0;
	private Double fee_additional3 = 0.0;
	private Double fee_additional4 = 0.0;
	private Double fee_additional5 = 0.0;
	private Double fee_additional6 = 0.0;

	private Integer delivery_days = 0;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getProduct() {
		return product;
	}

	public void setProduct(Long product) {
		this.product = product;
	}

	public Long getShop() {
		return shop;
	}

	public void setShop(Long shop) {
		this.shop = shop;
	}

	public Long getCatalog() {
		return catalog;
	}

	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getListing_id() {
		return listing_id;
	}

	public void setListing_id(String listing_id) {
		this.listing_id = listing_id;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Interns non-null values so equal action strings share one instance. A null argument is
	 * stored as null, replacing the "none" default.
	 */
	public void setAction(String action) {
		if (action == null)
			this.action = null;
		else
			this.action = action.intern();
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getExtra_info() {
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = extra_info;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * Created and modified start null, and nothing in this class fills them in. They stay null
	 * until a caller sets them.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Double getPrice_shipping1() {
		return price_shipping1;
	}

	public void setPrice_shipping1(Double price_shipping1) {
		this.price_shipping1 = price_shipping1;
	}

	public Double getPrice_shipping2() {
		return price_shipping2;
	}

	public void setPrice_shipping2(Double price_shipping2) {
		this.price_shipping2 = price_shipping2;
	}

	public Double getPrice_shipping3() {
		return price_shipping3;
	}

	public void setPrice_shipping3(Double price_shipping3) {
		this.price_shipping3 = price_shipping3;
	}

	public Double getPrice_shipping4() {
		return price_shipping4;
	}

	public void setPrice_shipping4(Double price_shipping4) {
		this.price_shipping4 = price_shipping4;
	}

	public Double getPrice_shipping5() {
		return price_shipping5;
	}

	public void setPrice_shipping5(Double price_shipping5) {
		this.price_shipping5 = price_shipping5;
	}

	public Double getPrice_shipping6() {
		return price_shipping6;
	}

	public void setPrice_shipping6(Double price_shipping6) {
		this.price_shipping6 = price_shipping6;
	}

	public Double getFee_additional1() {
		return fee_additional1;
	}

	public void setFee_additional1(Double fee_additional1) {
		this.fee_additional1 = fee_additional1;
	}

	public Double getFee_additional2() {
		return fee_additional2;
	}

	public void setFee_additional2(Double fee_additional2) {
		this.fee_additional2 = fee_additional2;
	}

	public Double getFee_additional3() {
		return fee_additional3;
	}

	public void setFee_additional3(Double fee_additional3) {
		this.fee_additional3 = fee_additional3;
	}

	public Double getFee_additional4() {
		return fee_additional4;
	}

	public void setFee_additional4(Double fee_additional4) {
		this.fee_additional4 = fee_additional4;
	}

	public Double getFee_additional5() {
		return fee_additional5;
	}

	public void setFee_additional5(Double fee_additional5) {
		this.fee_additional5 = fee_additional5;
	}

	public Double getFee_additional6() {
		return fee_additional6;
	}

	public void setFee_additional6(Double fee_additional6) {
		this.fee_additional6 = fee_additional6;
	}

	public Integer getDelivery_days() {
		return delivery_days;
	}

	public void setDelivery_days(Integer delivery_days) {
		this.delivery_days = delivery_days;
	}

}

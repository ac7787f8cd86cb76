package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

/**
 * Unknown JSON keys are dropped and private fields are bound directly, so id and product, which
 * have no setters, are still filled from the response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)

public class BigBuyProductVariation implements BigBuyCommonInfo {
	

	/**
	 * id and product are primitive ints, so a missing or null value in the JSON leaves them at 0
	 * rather than null.
	 */
	private int id; // The product variation's ID
	private int product; // The product's ID associated to the variation
	private String sku; // The product variation's SKU
	private String ean13; // The product variation's EAN13
	/**
	 * The other amounts are BigDecimal and stay null when absent, so callers must check for null
	 * before doing arithmetic on them.
	 */
	private BigDecimal extraWeight; // The product weight
	private BigDecimal wholesalePrice; // The product wholesale price
	private BigDecimal retailPrice; // The product suggested retail price
	private BigDecimal width; // The product width
	private BigDecimal height; // The product height
	private BigDecimal depth; // The product depth
	private BigDecimal inShopsPrice; // The product price in shops



	@Override
	public int getId() {
		return id;
	}

	public int getProduct() {
		return product;
	}


	@Override
	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	@Override
	public String getEan13() {
		return ean13;
	}

	public void setEan13(String ean13) {
		this.ean13 = ean13;
	}

	public BigDecimal getExtraWeight() {
		return extraWeight;
	}

	public void setExtraWeight(BigDecimal extraWeight) {
		this.extraWeight = extraWeight;
	}

	@Override
	public BigDecimal getWholesalePrice() {
		return wholesalePrice;
	}

	public void setWholesalePrice(BigDecimal wholesalePrice) {
		this.wholesalePrice = wholesalePrice;
	}

	@Override
	public BigDecimal getRetailPrice() {
		return retailPrice;
	}

	public void setRetailPrice(BigDecimal retailPrice) {
		this.retailPrice = retailPrice;
	}

	@Override
	public BigDecimal getWidth() {
		return width;
	}

	public void setWidth(BigDecimal width) {
		this.width = width;
	}

	@Override
	public BigDecimal getHeight() {
		return height;
	}

	public void setHeight(BigDecimal height) {
		this.height = height;
	}

	@Override
	public BigDecimal getDepth() {
		return depth;
	}

	public void setDepth(BigDecimal depth) {
		this.depth = depth;
	}



	@Override
	public BigDecimal getInShopsPrice() {
		return inShopsPrice;
	}

	public void setInShopsPrice(BigDecimal inShopsPrice) {
		this.inShopsPrice = inShopsPrice;
	}


}

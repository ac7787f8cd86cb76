/*
 * Jackson-mapped line of a ZeliatechOrder. It holds the product code and quantity, which are
 * declared required, plus an optional product group, customer line and quotation references, and a
 * nested ZeliatechBid.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechOrderLine {
	@JsonProperty(required = true)
	private String productCode;
	@JsonProperty(required = true)
	private Integer quantity;
	private Integer productGroup;
	/**
	 * The customer line reference is a String while the quotation reference is an Integer, so a
	 * quotation id has to be numeric to map.
	 */
	private String customerLineId;
	private Integer customerQuotationId;
	/**
	 * Optional; when null it is left out of the JSON, and when present its own four properties are
	 * declared required.
	 */
	private ZeliatechBid bid;
	
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public Integer getQuantity() {
		return quantity;
	}
	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}
	public Integer getProductGroup() {
		return productGroup;
	}
	public void setProductGroup(Integer productGroup) {
		this.productGroup = productGroup;
	}
	public String getCustomerLineId() {
		return customerLineId;
	}
	public void setCustomerLineId(String customerLineId) {
		this.customerLineId = customerLineId;
	}
	public Integer getCustomerQuotationId() {
		return customerQuotationId;
	}
	public void setCustomerQuotationId(Integer customerQuotationId) {
		this.customerQuotationId = customerQuotationId;
	}
	public ZeliatechBid getBid() {
		return bid;
	}
	public void setBid(ZeliatechBid bid) {
		this.bid = bid;
	}
}

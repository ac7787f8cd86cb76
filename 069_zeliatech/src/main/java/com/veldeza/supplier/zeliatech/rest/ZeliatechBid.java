/*
 * Jackson-mapped bid attached to an order line: emission date, customer name, bid number and
 * price, each declared required in its JsonProperty metadata.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechBid {
	/**
	 * Parsed by ZeliatechDateDeserializer, so malformed text yields null even though the property
	 * is declared required.
	 */
	@JsonProperty(required = true)
	@JsonDeserialize(using = ZeliatechDateDeserializer.class)
	private Date bidEmissionDate;
	@JsonProperty(required = true)
	private String bidCustomerName;
	@JsonProperty(required = true)
	private String bidNumber;
	/**
	 * Held as a nullable Double, so the price can be fractional, and an unset price stays null
	 * rather than zero.
	 */
	@JsonProperty(required = true)
	private Double bidPrice;
	
	public Date getBidEmissionDate() {
		return bidEmissionDate;
	}
	public void setBidEmissionDate(Date bidEmissionDate) {
		this.bidEmissionDate = bidEmissionDate;
	}
	public String getBidCustomerName() {
		return bidCustomerName;
	}
	public void setBidCustomerName(String bidCustomerName) {
		this.bidCustomerName = bidCustomerName;
	}
	public String getBidNumber() {
		return bidNumber;
	}
	public void setBidNumber(String bidNumber) {
		this.bidNumber = bidNumber;
	}
	public Double getBidPrice() {
		return bidPrice;
	}
	public void setBidPrice(Double bidPrice) {
		this.bidPrice = bidPrice;
	}

}

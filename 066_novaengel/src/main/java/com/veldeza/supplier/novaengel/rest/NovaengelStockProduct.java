/*
 * Minimal product record holding id, price and stock, read from "Id", "Price" and "Stock". It is
 * the stock-update list element and the base of the full catalogue product.
 */
package com.veldeza.supplier.novaengel.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class NovaengelStockProduct {

/**
 * Primitive, so a missing "Id" reads as 0, while a missing Price or Stock stays null.
 */
private long id;
	
	private BigDecimal price;
	private Integer stock;

	public long getId() {
		return id;
	}
	
	public BigDecimal getPrice() {
		return price;
	}

	public Integer getStock() {
		return stock;
	}
}

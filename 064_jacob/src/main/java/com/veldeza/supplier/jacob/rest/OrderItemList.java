/*
 * One order line: product identifiers, quantity and unit, unit price and line total.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderItemList {

	private String lineItemId;
	private ProductId productId;
	/**
	 * This shape emits the number as a JSON string, so a quantity of 3 becomes "3" and a price of
	 * 12.5 becomes "12.5".
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING)
	private Integer quantity;
	private String orderUnit;
	@JsonFormat(shape = JsonFormat.Shape.STRING)
	private Double productPriceFix;
	@JsonFormat(shape = JsonFormat.Shape.STRING)
	private Double priceLineAmount;
}

/*
 * Order totals whose item count and amount are written as JSON strings. The Lombok constructor
 * takes them in field order, the count first and then the amount.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderSummary {

	@JsonFormat(shape = JsonFormat.Shape.STRING)
	private Integer totalItemNum;
	@JsonFormat(shape = JsonFormat.Shape.STRING)
	private Double totalAmount;
}

/*
 * Order body as JSON: an OrderHeader, the item lines and an OrderSummary. Null sections are
 * omitted on output, and unknown keys are ignored on input.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JacobOrder {

	private OrderHeader orderHeader;
	private List<OrderItemList> orderItemList;
	private OrderSummary orderSummary;
}

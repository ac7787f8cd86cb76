/*
 * Reads the id returned after an order is created; the JSON name order_id is mapped onto orderId,
 * and other reply fields are ignored.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class CreateOrderResponse {

	@JsonProperty("order_id")
	private Integer orderId;


}

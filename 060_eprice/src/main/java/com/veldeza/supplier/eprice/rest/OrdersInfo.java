/*
 * Holds one order as exchanged in JSON. Jackson reads the Italian keys into these fields through
 * the Lombok accessors, skips unknown incoming keys and leaves null fields out of the output.
 */
package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.supplier.eprice.enums.OrderStatusEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class OrdersInfo {
	@JsonProperty(value = "numeroOrdine")
	private Long orderNumber;
	
	@JsonProperty(value = "statoOrdine")
	private OrderStatusEnum orderStatus;
	
	@JsonProperty(value = "prodotti")
	private List<OrderProductStatus> products;
	
	/**
	 * No JsonProperty here, so the JSON key is the field name itself.
	 */
	private Boolean cfm;
}

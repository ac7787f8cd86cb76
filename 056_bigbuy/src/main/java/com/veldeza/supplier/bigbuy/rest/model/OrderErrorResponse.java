/*
 * Maps an error reply into a status, a numeric code, a message, a list of product references and a
 * warehouse.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderErrorResponse {
	
	private String status;
	private Integer code;
	private String message;
	private List<String> productReferences;
	private String warehouse;

	/**
	 * The reply spells this key request_id, so the snake-case name is bound explicitly to the
	 * camel-case field.
	 */
	@JsonProperty("request_id")
	private String requestId;

}

package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Serializes as {"insertOrderInput": {...}}, leaving out null fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitOrderRequest {

	private EsprinetOrder insertOrderInput;

	public EsprinetOrder getInsertOrderInput() {
		return insertOrderInput;
	}

	public void setInsertOrderInput(EsprinetOrder insertOrderInput) {
		this.insertOrderInput = insertOrderInput;
	}
	
}

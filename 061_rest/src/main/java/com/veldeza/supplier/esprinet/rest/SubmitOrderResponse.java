package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The supplier's order identifier is null if the response omits it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitOrderResponse extends EsprinetResponse {

	private String esprinetOrderId;

	public String getEsprinetOrderId() {
		return esprinetOrderId;
	}

	public void setEsprinetOrderId(String esprinetOrderId) {
		this.esprinetOrderId = esprinetOrderId;
	}
	
}

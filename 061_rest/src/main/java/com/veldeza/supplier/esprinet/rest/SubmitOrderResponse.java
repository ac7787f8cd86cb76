/*
 * Result of an order submission: the ZeliatechResponse fields plus an order id string read from
 * the esprinetOrderId key; the field stays null when that key is absent.
 */
package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.zeliatech.rest.ZeliatechResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitOrderResponse extends ZeliatechResponse {

	private String esprinetOrderId;

	public String getEsprinetOrderId() {
		return esprinetOrderId;
	}

	public void setEsprinetOrderId(String esprinetOrderId) {
		this.esprinetOrderId = esprinetOrderId;
	}
	
}

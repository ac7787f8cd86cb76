/*
 * Body wrapper that places a ZeliatechOrder under the JSON key insertOrderInput. A null order
 * leaves the key out on serialization, and unknown keys are ignored when reading.
 */
package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitOrderRequest {

	private ZeliatechOrder insertOrderInput;

	public ZeliatechOrder getInsertOrderInput() {
		return insertOrderInput;
	}

	public void setInsertOrderInput(ZeliatechOrder insertOrderInput) {
		this.insertOrderInput = insertOrderInput;
	}
	
}

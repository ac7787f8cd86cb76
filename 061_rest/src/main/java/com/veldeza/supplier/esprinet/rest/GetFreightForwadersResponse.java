/*
 * Response listing shippers: the ZeliatechResponse fields plus the EsprinetShipper entries read
 * from the result key.
 */
package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.zeliatech.rest.ZeliatechResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetFreightForwadersResponse extends ZeliatechResponse {
	
	/**
	 * Package-private, but Jackson fills it through setResult; it stays null when result is
	 * absent.
	 */
	List<EsprinetShipper> result;

	public List<EsprinetShipper> getResult() {
		return result;
	}

	public void setResult(List<EsprinetShipper> result) {
		this.result = result;
	}


}

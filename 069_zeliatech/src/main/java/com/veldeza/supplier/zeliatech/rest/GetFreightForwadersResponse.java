/*
 * Jackson-mapped reply listing ZeliatechShipper entries under the JSON property result, alongside
 * the common ZeliatechResponse fields.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetFreightForwadersResponse extends ZeliatechResponse {
	/**
	 * The field is package-private and has no annotation, so Jackson binds it through getResult
	 * and setResult.
	 */
	List<ZeliatechShipper> result;

	public List<ZeliatechShipper> getResult() {
		return result;
	}

	public void setResult(List<ZeliatechShipper> result) {
		this.result = result;
	}
}

/*
 * The driver fills this with the API key and a one-element list holding the label id parsed from
 * the shipping_info code. Unset fields are left out of the JSON because of NON_NULL.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Body of the deleteLabel call: the labels to delete, not yet confirmed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeleteLabelRequest {

	private String apiKey;
	private List<Long> labelID;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public List<Long> getLabelID() {
		return labelID;
	}

	public void setLabelID(List<Long> labelID) {
		this.labelID = labelID;
	}

}

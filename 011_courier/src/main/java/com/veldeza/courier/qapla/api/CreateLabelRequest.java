/*
 * Body of a label creation call: API key, sandbox flag and the label itself, sent as JSON with
 * null fields left out.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateLabelRequest {

	private String apiKey;
	/**
	 * Boxed, so an unset flag is dropped from the JSON instead of being sent as false.
	 */
	private Boolean sandbox;
	private QaplaLabel createLabel;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Boolean getSandbox() {
		return sandbox;
	}

	public void setSandbox(Boolean sandbox) {
		this.sandbox = sandbox;
	}

	public QaplaLabel getCreateLabel() {
		return createLabel;
	}

	public void setCreateLabel(QaplaLabel createLabel) {
		this.createLabel = createLabel;
	}

}

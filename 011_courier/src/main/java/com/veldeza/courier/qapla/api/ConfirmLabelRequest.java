/*
 * Body of a label confirmation call, pairing the API key with the labels to confirm. Jackson
 * leaves out null fields when writing and skips unknown fields when reading.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfirmLabelRequest {
	
	private String apiKey;
    private QaplaConfirmLabel confirmLabel;
	public String getApiKey() {
		return apiKey;
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public QaplaConfirmLabel getConfirmLabel() {
		return confirmLabel;
	}
	
	public void setConfirmLabel(QaplaConfirmLabel confirmLabel) {
		this.confirmLabel = confirmLabel;
	}

	
	
}

package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The confirmation of the labels: its number and the manifest, a base64 PDF.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfirmLabelResponse extends QaplaResponse {

	/**
	 * The only accessors are getters, so Jackson fills these fields from the JSON directly.
	 */
	private String number;
	private String manifest;

	public String getNumber() {
		return number;
	}

	public String getManifest() {
		return manifest;
	}

}

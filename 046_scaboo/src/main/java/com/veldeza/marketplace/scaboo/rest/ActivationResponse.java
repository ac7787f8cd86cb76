package com.veldeza.marketplace.scaboo.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldeza.marketplace.scaboo.enums.ResponseStatusEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of the suspend/unsuspend calls: result, plus a message or a list of error messages.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivationResponse {

	private ResponseStatusEnum result;
	private String message;
	/**
	 * Null when the answer has no errors field, since Jackson leaves absent fields unset.
	 */
	private List<String> errors;
}

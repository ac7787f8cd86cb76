package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of every API JSON reply: a message and/or errors on failure, the data on success. An object
 * data is written unwrapped at top level (clients read e.g. access_token there), other data under
 * "data".
 */
@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SroApiResponse {
	/**
	 * Null fields are left out, so a reply carries no message or errors key unless one is set.
	 */
	private String message;
	private List<String> errors;
	/**
	 * A data property named message or errors would share a top-level key with the fields above.
	 */
	@JsonUnwrapped
	private Object data;

	public SroApiResponse(String message) {
		this.message = message;
	}

	public SroApiResponse(String message, List<String> errors) {
		this.message = message;
		this.errors = errors;
	}
}

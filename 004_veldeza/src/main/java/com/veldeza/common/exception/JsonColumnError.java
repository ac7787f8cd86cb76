/*
 * Serializable holder pairing a JSON input text with an error message; the cause-taking
 * constructor copies the cause's message, while the cause itself is left out of JSON output.
 */
package com.veldeza.common.exception;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class JsonColumnError implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String inputJson;
	
	@JsonIgnore //We don't need to send this
	private Throwable cause;

	
	//used by Jackson during deserialization of a JsonColumnError
	public JsonColumnError() { }
	
	/**
	 * The cause must be non-null, because its message is read here.
	 */
	public JsonColumnError(String inputJson, Throwable cause) {
		this.inputJson = inputJson;
		this.cause = cause;
		this.message = cause.getMessage();
	}
	
	public JsonColumnError(String inputJson, String message) {
		this.inputJson = inputJson;
		this.message = message;
	}

	public String getInputJson() {
		return inputJson;
	}

	private String message;
	
	
	public String getMessage() {
	
		return message;
	
	}
	
	
}

package com.veldeza.company.ws.api.service;

import com.veldeza.company.ws.api.dto.SroApiResponse;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

import lombok.Getter;

/**
 * What an API service answers: status, headers (a fresh, mutable instance per result) and body.
 */
@Getter
public class SroApiResult {
	private final HttpStatus status;
	private final HttpHeaders headers;
	private final Object body;

	private SroApiResult(HttpStatus status, HttpHeaders headers, Object body) {
		this.status = status;
		this.headers = headers;
		this.body = body;
	}

	public static SroApiResult success(Object body) {
		// Each result gets its own HttpHeaders, so headers added to one answer never show up in
		// another.
		return new SroApiResult(HttpStatus.OK, new HttpHeaders(), body);
	}

	public static SroApiResult success(Object body, HttpHeaders headers) {
		// The headers passed in are stored as they are, so later changes to that instance show in
		// this result.
		return new SroApiResult(HttpStatus.OK, headers, body);
	}

	public static SroApiResult error(HttpStatus status, String message) {
		return new SroApiResult(status, new HttpHeaders(), new SroApiResponse(message));
	}

	/**
	 * The messages go to "errors"; "message" joins them on one line.
	 */
	public static SroApiResult error(HttpStatus status, List<String> messages) {
		// Example: ["a", "b"] gives message "a; b" and errors ["a", "b"]; an empty list gives an
		// empty message.
		return new SroApiResult(status, new HttpHeaders(), new SroApiResponse(String.join("; ", messages), messages));
	}
}

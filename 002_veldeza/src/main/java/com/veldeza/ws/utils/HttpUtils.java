package com.veldeza.ws.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

/**
 * Text forms of request headers, parameters and response entities for the HTTP logging audit.
 */
public class HttpUtils {

	/**
	 * One "name: value1, value2" line per header.
	 */
	public static String printRequestHeaders(HttpServletRequest request) {
		// Repeated headers of one name share a line, joined by ", ". A request with no headers
		// gives an empty string.
		return Collections.list(request.getHeaderNames()).stream()
				.map(name -> name + ": " + String.join(", ", Collections.list(request.getHeaders(name))))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Query-string form, e.g. "a=1&a=2&b=x".
	 */
	public static String printRequestParameters(Map<String, String[]> parameters) {
		// Each value of a multi-valued parameter becomes its own name=value pair. Names and values
		// are written as they are, without URL encoding.
		return parameters.entrySet().stream()
				.flatMap(e -> Arrays.stream(e.getValue()).map(v -> e.getKey() + "=" + v))
				.collect(Collectors.joining("&"));
	}

	/**
	 * Status code followed by the body.
	 */
	public static String printResponseEntity(ResponseEntity<?> response) {
		// String.valueOf writes a null body as "null" instead of failing.
		return response.getStatusCodeValue() + " " + String.valueOf(response.getBody());
	}
}

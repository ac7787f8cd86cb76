/*
 * Carries a failed request and its response into SrHttpError for errorsConsumer's message, and
 * adds a Lombok getter for a list of ApiResult errors.
 */
package com.veldeza.supplier.eurocom.rest;

import com.veldeza.common.SrHttpError;

import java.util.List;

import lombok.Getter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

@Getter
public class ApiHttpError extends SrHttpError {

	private final List<ApiResult> errors = null;

	public ApiHttpError(HttpUriRequest request, HttpResponse response) {
		super(request, response);
	}

}

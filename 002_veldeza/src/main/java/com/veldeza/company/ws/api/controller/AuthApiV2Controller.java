/*
 * Serves the version-two authentication endpoints: consent, authorize, and renewal of access and
 * refresh tokens. Each handler passes its bound request to AuthApiService and wraps the returned
 * SroApiResult in a ResponseEntity through SroApiUtils.buildResponse. On any exception a handler
 * logs it and answers 500 with the exception's localized message as text. The two renewal
 * endpoints share one service method and differ only in the token type enum they pass. No state is
 * kept between requests beyond the injected service.
 */
package com.veldeza.company.ws.api.controller;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.company.ws.api.dto.SroApiRefreshRequest;
import com.veldeza.company.ws.api.dto.SroApiResponse;
import com.veldeza.company.ws.api.service.AuthApiService;
import com.veldeza.company.ws.api.service.SroApiResult;
import com.veldeza.ws.annotations.EmbeddedAuth;
import com.veldeza.ws.annotations.HttpLogging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v2/auth")
public class AuthApiV2Controller {
	/**
	 * Shared by all four handlers and created from the class name string, so log output is grouped
	 * under this controller.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AuthApiV2Controller.class.getName());

	/**
	 * Does all the real work; the handlers here only adapt HTTP input and output to it.
	 */
	@Autowired
	private AuthApiService authApiService;

	/**
	 * @param jsonBody    request posted with json
	 * @param formBody    request posted with form
	 */
	@PostMapping(value = "/consent")
	@EmbeddedAuth
	@HttpLogging
	public ResponseEntity<SroApiResponse> consent(
			//@formatter:off
			@RequestBody(required = false) SroApiAuthRequest jsonBody, 
			@ModelAttribute SroApiAuthRequest formBody
			//@formatter:on
	) {
		// The catch below covers both the service call and response building, so any failure still
		// yields a response.
		try {
			// Consent accepts either a JSON body or form fields, and JSON wins when present;
			// because the JSON body is optional, a form-encoded post leaves jsonBody null and the
			// form-bound object is used instead.
			SroApiAuthRequest requestPayload = ((jsonBody != null) ? jsonBody : formBody);
			SroApiResult data = authApiService.consent(requestPayload);
			//@formatter:off
			return SroApiUtils.buildResponse(data);
			//@formatter:on
		} catch (Exception e) {
			// The exception's localized message is both logged and sent back to the caller in the
			// 500 response.
			logger.error("API consent failed: {}", e.getLocalizedMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
		}
	}

	@PostMapping(value = "/authorize", //
			produces = { MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", "text/html; charset=utf-8" })
	@EmbeddedAuth
	@HttpLogging
	public ResponseEntity<SroApiResponse> authorize(@RequestBody SroApiAuthRequest requestPayload) {

		try {
			SroApiResult data = authApiService.authorize(requestPayload);
			//@formatter:off
			return SroApiUtils.buildResponse(data);
			//@formatter:on

		} catch (Exception e) {
			logger.error("API authorization failed: {}", e.getLocalizedMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
		}
	}

	@PostMapping(value = "/token", //
			produces = { MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", "text/html; charset=utf-8" })
	@EmbeddedAuth
	public ResponseEntity<SroApiResponse> renewAccessToken(@RequestBody SroApiRefreshRequest requestPayload) {
		try {
			// The access_token type selects which token the shared renewal method issues.
			SroApiResult data = authApiService.renewToken(requestPayload, SroApiTokenTypeEnum.access_token);
			//@formatter:off
			return SroApiUtils.buildResponse(data);
			//@formatter:on
		} catch (Exception e) {
			logger.error("API authorization failed: {}", e.getLocalizedMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
		}
	}

	@PostMapping(value = "/refresh", //
			produces = { MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", "text/html; charset=utf-8" })
	@EmbeddedAuth
	@HttpLogging
	public ResponseEntity<SroApiResponse> renewRefreshToken(@RequestBody SroApiRefreshRequest requestPayload) {

		try {
			// Same service call as /token; only the refresh_token type differs.
			SroApiResult data = authApiService.renewToken(requestPayload, SroApiTokenTypeEnum.refresh_token);
			//@formatter:off
			return SroApiUtils.buildResponse(data);
			//@formatter:on
		} catch (Exception e) {
			logger.error("API authorization failed: {}", e.getLocalizedMessage(), e);
			return SroApiUtils.buildResponse(HttpStatus.INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
		}
	}

}

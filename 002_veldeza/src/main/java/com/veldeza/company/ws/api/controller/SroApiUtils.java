/*
 * Static helpers that every API controller here uses to build ResponseEntity objects. Each
 * overload fills in missing parts, such as a status, a Content-Type header or a wrapping
 * SroApiResponse. All overloads end in the four-argument buildResponse, which adds an
 * X-SroApi-Request-Id header and logs each non-OK response at error level.
 */
package com.veldeza.company.ws.api.controller;

import com.veldeza.company.ws.api.dto.SroApiResponse;
import com.veldeza.company.ws.api.service.SroApiResult;
import com.veldeza.webcommon.SrApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SroApiUtils {
	
	private final static Logger logger = LoggerFactory.getLogger( SroApiUtils.class );
	
	public static ResponseEntity<String> buildStringResponse( String message )
	{
		return buildStringResponse( HttpStatus.OK, message );
	}
	
	/**
	 * Plain-text or HTML response with the given status, for example buildStringResponse("done")
	 * gives 200 with "text/html; charset=utf-8".
	 */
	public static ResponseEntity<String> buildStringResponse( HttpStatus code, String message )
	{
    	HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Content-Type", "text/html; charset=utf-8");
        
        return buildResponse( code, responseHeaders, message );
	}
	
	/**
	 * Uses the exception's own HTTP status and localized message as a JSON error payload.
	 */
	public static ResponseEntity<SroApiResponse> buildResponse( SrApiException sae )
	{
		return buildResponse( sae.getHttpStatus(), sae.getLocalizedMessage() );
	}
	
	public static ResponseEntity<SroApiResponse> buildResponse( HttpStatus code, String message )
	{
		return buildResponse( code, new SroApiResponse( message ) );
	}
	
	public static ResponseEntity<SroApiResponse> buildResponse( HttpStatus code, SroApiResponse payload )
	{
    	HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Content-Type", "application/json; charset=utf-8" );
        
        return buildResponse( code, responseHeaders, payload );
	}
	
	/**
	 * A body that is already an SroApiResponse is sent as it is. Any other body, including null,
	 * is wrapped as the data of a new SroApiResponse. Status and headers come from the result.
	 */
	public static ResponseEntity<SroApiResponse> buildResponse( SroApiResult result )
	{
		SroApiResponse payload = null;
		Object body = result.getBody();
		if(body instanceof SroApiResponse)
			payload = (SroApiResponse)body;
		else {
			payload = new SroApiResponse();
			payload.setData(body);
		}
		
		return buildResponse( result.getStatus(), result.getHeaders(), payload );
	}
	
	public static <T> ResponseEntity<T> buildResponse( HttpStatus code, HttpHeaders headers, T payload )
	{
		// The request id comes from the logging MDC key "HASH" on the current thread, and is null
		// if nothing has put that key there.
		final String requestId = MDC.get("HASH");
		return buildResponse( code, headers, payload, requestId );
	}
	
	public static <T> ResponseEntity<T> buildResponse( HttpStatus code, HttpHeaders headers, T payload, Object requestId )
	{
		// requestId is cast to String, so the caller must pass a String or null. The headers
		// object is changed in place, not copied.
		headers.add("X-SroApi-Request-Id", (String) requestId);
		
		// Every status other than 200, including 201 or 204, is logged at error level along with
		// the headers and payload.
		if( ! HttpStatus.OK.equals( code )  )
			logger.error("Building api response with status: {}, headers: {}, payload: {}", code, headers, payload);
		
    	return ResponseEntity.
          status( code ).
          headers( headers ).
          body( payload );
	}
	
}

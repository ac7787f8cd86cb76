/*
 * Client for the BigBuy REST API built on RestProvider. Each public call builds a
 * BigBuyRestRequest from an ApiMethodEnum entry, the host and RequestParameters, attaches a bearer
 * Authorization header plus the shared response, throttling and error consumers, then runs it
 * through callService and wraps the parsed body in ApiResponse. A per-call success consumer turns
 * the body into the target type with the om mapper. Failures surface as RestException: HTTP errors
 * are rendered by errorsConsumer from ApiHttpError, and other exceptions are wrapped with the
 * calling method name.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.supplier.bigbuy.enums.ApiMethodEnum;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyCarrier;
import com.veldeza.supplier.bigbuy.rest.model.CreateOrderRequest;
import com.veldeza.supplier.bigbuy.rest.model.CreateOrderResponse;
import com.veldeza.supplier.bigbuy.rest.model.GetTrackingResponse;
import com.veldeza.supplier.bigbuy.rest.model.TrackingOrder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class APIServer extends RestProvider {

	private final static String wsUri_test = "https://api.sandbox.bigbuy.eu";
	private final static String wsUri = "https://api.bigbuy.eu";
	private final String context = "BigBuy api";
	/**
	 * Ceiling in milliseconds (one hour) on the accumulated throttling waits in
	 * callServiceWithRetry.
	 */
	private final Long maxThrottlingWaitingTime = 3600000L;

	/**
	 * Returns 1000 for every throttled response, whatever the request or response contains.
	 */
	private RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> 1000L;

	/**
	 * Counts only statuses 200, 201, 202 and 204 as success; any other code, such as 203 or 206,
	 * yields false. Exceptions while reading the status are rethrown unchecked.
	 */
	private RestRequest.ResponseConsumer responseConsumer = (request, response) -> {
		try {
			return Arrays.asList(200, 201, 202, 204).contains(response.getStatusLine().getStatusCode());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	};

	/**
	 * Builds the readable part of an error message. The code/message template is never blank, so
	 * that line is always kept; the request id line is added only when it has text. Example: code
	 * 409, message Duplicated, request id r1 gives two lines joined by a newline.
	 */
	@SuppressWarnings("serial")
	private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = ( httpError -> {
		List<String> res = new ArrayList<>();

		String value = "(%s) %s".formatted(httpError.getCode(), httpError.getMessage());
		if(StringUtils.isNotBlank(value))
			res.add(value);

		value = httpError.getRequestId();
		if(StringUtils.isNotBlank(value))
			res.add("Request Id: %s".formatted(value));

		return String.join("\n", res);
	});

	/**
	 * Always throws: combines the context, the request path, the custom lines above and the
	 * generic HTTP error dump into one RestException carrying the ApiHttpError.
	 */
	protected RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
		ApiHttpError httpError = new ApiHttpError(request, response);
		String responseError = formatErrorsCustom.apply(httpError);
		String msg = context + " " + request.getURI().getPath() + " request failed:\n";

		if(StringUtils.isNotBlank(responseError))
			msg += responseError + "\n\n";
		msg += httpError.printAsHttpErrorMessage();

		throw new RestException(context, context, msg, httpError);
	};

	/**
	 * Reads the whole body as text and maps it onto clazz with om; the stream is closed by
	 * try-with-resources, and IO failures become RuntimeException.
	 */
	private <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz) {
		return ((response) -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, clazz);
			}
			catch(IOException ioe) {
				throw new RuntimeException(ioe);
			}
		});
	}

	public APIServer() {
		super(wsUri);
	}
	
	/**
	 * Only Boolean.TRUE selects the sandbox host; false or null uses production.
	 */
	public APIServer(Boolean debug) {
		super(Boolean.TRUE.equals(debug) ? wsUri_test : wsUri);
	}

	public APIServer(String uri) {
		super(uri);
	}


	/**
	 * Repeats the call while throttled, rebuilding the headers before each attempt. waitingTime
	 * adds the wait reported by the previous throttle, so with 1000 ms reported each time it
	 * reaches 3,600,000 on the 3601st pass, where no further wait happens and the loop ends in a
	 * TIMEOUT RestException. Any exception other than ThrottlingException propagates at once.
	 */
	protected <T> T callServiceWithRetry (RequestParameters params, BigBuyRestRequest request) throws Exception {

		T result = null;
		Long waitingTime = 0L;
		Long lastPartial = 0L;

		while(waitingTime < maxThrottlingWaitingTime) {
			waitingTime += lastPartial;
			try {
				List<Header> headers = buildRequestHeaders(request.getMethod(), params);
				request.setHeaders(headers);

				result = super.executeCall(request);		
				return result;
			}
			catch(ThrottlingException te){
				if (waitingTime < maxThrottlingWaitingTime) {
					lastPartial = te.getMilliSecondsToWait();
					/* Wait until next throttling retry */
					manageThrottling(request, te.getMilliSecondsToWait());
				}
			}
		}	
		// Reports seconds by integer division, e.g. 3,600,000 ms prints 3600.
		throw new RestException(RestException.CODE.TIMEOUT, request.getContext(), request.getEndPoint() + " throttling max retry reached (waited " + waitingTime / 1000 + " sec. without response)");
	}
	
	/**
	 * Assembles a request from the authorization header, optional query params, payload and path
	 * params (each left unset when null), then the three shared consumers. The success consumer is
	 * not set here, so callers must add it before calling.
	 */
	private BigBuyRestRequest buildRequest(ApiMethodEnum method, String host, RequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
		BigBuyRestRequest request = new BigBuyRestRequest(context, getMethodName(1), method, host);
		List<Header> headers = buildRequestHeaders(method, params);
			
		request.setHeaders(headers);

		// A JSONObject is used as given; any other object is serialized with om and parsed back
		// into a JSONObject.
		if(queryParams != null) {
			if(queryParams instanceof JSONObject) 
				request.setQueryParams((JSONObject) queryParams);
			else
				request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
		}
		if(payload != null) {
			request.setPayload(payload);
		}
		if(pathParams != null) {
			request.setPathParams(pathParams);
		}
		request.setErrorsConsumer(errorsConsumer);
		request.setThrottlingConsumer(throttlingConsumer);
		request.setResponseConsumer(responseConsumer);

		return request;
	
	}

	/**
	 * Sends the API key from params as a bearer token; it is the only header added.
	 */
	private List<Header> buildRequestHeaders (ApiMethodEnum method, RequestParameters params) {

		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(params.getApiKey())));
		return headers;

	}

	private <T> ApiResponse<T> buildResponse(BigBuyRestRequest request, T responseObj) {
		return new ApiResponse<>(responseObj);
	}

	/**
	 * Sends the order payload to the createOrder endpoint and returns the parsed
	 * CreateOrderResponse.
	 */
	public ApiResponse<CreateOrderResponse> createOrder (RequestParameters params, CreateOrderRequest payload) throws RestException{

		try {
			JSONObject pathParams = new JSONObject();
			// Supplies the value for the endpoint's {format} placeholder from params.getSValue().
			pathParams.put("format", params.getSValue());
			BigBuyRestRequest request = buildRequest(ApiMethodEnum.createOrder, urlApiServer, params, pathParams, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(CreateOrderResponse.class));

			CreateOrderResponse res = (CreateOrderResponse)callService(request);
			return buildResponse(request, res);
		}
		catch(RestException re) {
			throw re;
		}
		catch(Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}


	}

	/**
	 * Sends the tracking payload and parses the JSON array response into a list; the generic
	 * element type is why a TypeReference is needed.
	 */
	public ApiResponse<List<GetTrackingResponse>> getTracking (RequestParameters params, TrackingOrder payload) throws RestException {

		@SuppressWarnings("serial")
		RestRequest.SuccessConsumer<List<GetTrackingResponse>> successConsumer = ((response) -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, new TypeReference<List<GetTrackingResponse>>(){});
			}
			catch(IOException ioe) {
				throw new RuntimeException(ioe);
			}
		});

		
		try {

			JSONObject pathParams = new JSONObject();
			pathParams.put("format", params.getSValue());
			
			JSONObject queryParams = null;
			
			// Only Boolean.TRUE adds useCustomerOrderRef=true; otherwise no query parameters are
			// set.
			if (Boolean.TRUE.equals(params.getBValue())) {
				queryParams = new JSONObject();
				queryParams.put("useCustomerOrderRef", true);
			}
			
			BigBuyRestRequest request = buildRequest(ApiMethodEnum.getTracking, urlApiServer, params, pathParams, queryParams, payload);
			request.setSuccessConsumer(successConsumer);

			List<GetTrackingResponse> res = (List<GetTrackingResponse>)callService(request);
			return buildResponse(request, res);
		}
		catch(RestException re) {
			throw re;
		}
		catch(Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Uses the getCarriers endpoint with no payload or query parameters and parses the list the
	 * same way getTracking does.
	 */
	public ApiResponse<List<BigBuyCarrier>> getCarriers (RequestParameters params) throws RestException {
		
		@SuppressWarnings("serial")
		RestRequest.SuccessConsumer<List<BigBuyCarrier>> successConsumer = ((response) -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, new TypeReference<List<BigBuyCarrier>>(){});
			}
			catch(IOException ioe) {
				throw new RuntimeException(ioe);
			}
		});

		
		try {

			JSONObject pathParams = new JSONObject();
			pathParams.put("format", params.getSValue());
			
			BigBuyRestRequest request = buildRequest(ApiMethodEnum.getCarriers, urlApiServer, params, pathParams, null, null);
			request.setSuccessConsumer(successConsumer);

			List<BigBuyCarrier> res = (List<BigBuyCarrier>)callService(request);
			return buildResponse(request, res);
		}
		catch(RestException re) {
			throw re;
		}
		catch(Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

}

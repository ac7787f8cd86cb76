/*
 * Holds everything RestProvider needs for one call. Its fixed identity is the context, name,
 * method, endpoint, data key and optional server; the mutable parts are headers, path and query
 * parameters, payload, and the callbacks that handle the response. Defaults make a request usable
 * without setup: only status 200 counts as success, the success consumer returns null, a 429
 * raises a RestException, and error formatting adds nothing. The with* methods and
 * setResponseConsumer return the same instance, so calls can be chained.
 */
package com.veldeza.common.rest;

import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.exceptions.RestException;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.springframework.http.HttpMethod;

public class RestRequest {
	@FunctionalInterface
	public interface ThrottlingConsumer {
		/**
		 * Returns the milliseconds to wait before retrying a 429; zero or less makes callService
		 * retry at once, and throwing ends the retries.
		 */
		public long apply(HttpUriRequest request, HttpResponse response) throws Exception;
	}

	private final String context;
	// request params
	private final String name;
	private final HttpMethod httpMethod;
	private final String endPoint;
	/**
	 * Stored and exposed only; RestProvider does not read it.
	 */
	private final String dataKey;
	private List<Header> headers;

	// request params
	private JSONObject queryParams;
	/**
	 * Each value replaces the matching {key} placeholder in the endpoint.
	 */
	private JSONObject pathParams;
	/**
	 * May be any object; how it becomes a body depends on the HTTP method and the payload's type
	 * in RestProvider.
	 */
	private Object payload;
	/**
	 * Empty with the five-argument constructor, which makes RestProvider fall back to its own base
	 * URL.
	 */
	private final String urlServer;
	// consumers
	@FunctionalInterface
	public interface SuccessConsumer<T> {
		/**
		 * The result becomes callService's return value.
		 */
		public T apply(HttpResponse response) throws Exception;
	}

	@FunctionalInterface
	public interface ErrorsConsumer {
		/**
		 * Called for responses the response consumer rejects. RestProvider ignores the returned
		 * string, so the consumer must throw to signal a failure.
		 */
		public String apply(HttpUriRequest request, HttpResponse response) throws Exception;
	}
	
	@FunctionalInterface
	public interface ResponseConsumer {
		/**
		 * True sends the response to the success consumers and false to the error path; a 429
		 * never reaches this consumer.
		 */
		public boolean apply(HttpUriRequest request, HttpResponse response) throws Exception;
	}

	private SuccessConsumer<?> successConsumer = response -> null;
	private SuccessConsumer2<?> successConsumer2 = null;
	private ErrorsConsumer errorsConsumer = null;
	/**
	 * Default wait source: throwing here makes any 429 fail immediately instead of retrying.
	 */
	private ThrottlingConsumer throttlingConsumer = (request,response)->{throw new RestException(RestException.CODE.THROTTLING,"RestException","throttling not managed");};
	/**
	 * Treats only 200 as success; any other status is handled as an error.
	 */
	private ResponseConsumer responseConsumer = (request, response)-> { 
		if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
			return true;
		return false; };
	/**
	 * Returning an empty string adds no extra text to RestProvider's error message.
	 */
	private SrHttpError.FormatErrorsCustom<String> formatErrorsCustom = response -> "";

	public RestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey) {
		super();
		this.name = name;
		this.dataKey = dataKey;
		this.httpMethod = method;
		this.endPoint = endpoint;
		this.context = context;
		this.urlServer = "";
	}

	public RestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey,
			String urlServer) {
		super();
		this.name = name;
		// This constructor stores the dataKey argument as given.
		this.dataKey = dataKey;
		this.httpMethod = method;
		this.endPoint = endpoint;
		this.context = context;
		this.urlServer = urlServer;
	}

	public String getName() {
		return name;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public String getDataKey() {
		return dataKey;
	}

	public String getContext() {
		return context;
	}

	public ThrottlingConsumer getThrottlingConsumer() {
		return throttlingConsumer;
	}

	public void setThrottlingConsumer(ThrottlingConsumer throttlingConsumer) {
		this.throttlingConsumer = throttlingConsumer;
	}

	public SuccessConsumer<?> getSuccessConsumer() {
		return successConsumer;
	}

	public void setSuccessConsumer(SuccessConsumer<?> successConsumer) {
		this.successConsumer = successConsumer;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public void setHeaders(List<Header> headers) {
		this.headers = headers;
	}

	public JSONObject getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(JSONObject params) {
		this.queryParams = params;
	}

	public JSONObject getPathParams() {
		return pathParams;
	}

	public void setPathParams(JSONObject pathParams) {
		this.pathParams = pathParams;
	}
	
	public ResponseConsumer getResponseConsumer() {
		return responseConsumer;
	}

	public RestRequest setResponseConsumer(ResponseConsumer responseConsumer) {
		this.responseConsumer = responseConsumer;
		return this;
	}

	public ErrorsConsumer getErrorsConsumer() {
		return errorsConsumer;
	}

	public void setErrorsConsumer(ErrorsConsumer errorsConsumer) {
		this.errorsConsumer = errorsConsumer;
	}

	public SrHttpError.FormatErrorsCustom<String> getFormatErrorsCustom() {
		return formatErrorsCustom;
	}

	public void setFormatErrorsCustom(SrHttpError.FormatErrorsCustom<String> formatErrorsCustom) {
		this.formatErrorsCustom = formatErrorsCustom;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public String getUrlServer() {
		return urlServer;
	}
	
	@FunctionalInterface
	public interface SuccessConsumer2<T> {
		/**
		 * Like SuccessConsumer but also receives the request; when set, RestProvider uses it
		 * instead of SuccessConsumer.
		 */
		public T apply(HttpUriRequest request, HttpResponse response) throws Exception;
	}

	public SuccessConsumer2<?> getSuccessConsumer2() {
		return successConsumer2;
	}

	public void setSuccessConsumer2(SuccessConsumer2<?> successConsumer2) {
		this.successConsumer2 = successConsumer2;
	}

	/**
	 * Falls back to the raw endpoint if substitution throws. It is used for logging and messages,
	 * while createURI performs its own substitution with no fallback.
	 */
	public String getEndPointTranslated() {
		try {
			return RestUtils.replaceParamsPlaceholder(getEndPoint(), getPathParams());
		} catch (Exception ex) {
			return getEndPoint();
		}
	}

	/**
	 * Creates the map on first use; a repeated name overwrites the earlier value.
	 */
	public RestRequest withPathParam(String _name, String value ) {
		if( this.pathParams == null ) {
			this.pathParams = new JSONObject();
		}
		this.pathParams.put(_name, value);
		return this;
	}

	public RestRequest withQueryParam(String _name, String value) {
		if( this.queryParams == null ) {
			this.queryParams = new JSONObject();
		}
		this.queryParams.put(_name, value);
		return this;
	}

	/**
	 * For POST, PUT and PATCH, a String payload goes through Jackson and is sent as a quoted JSON
	 * string, not as raw text.
	 */
	public RestRequest withPayload(String _payload) {
		this.payload = _payload;
		return this;
	}
	public RestRequest withPayload(Object _payload) {
		this.payload = _payload;
		return this;
	}
}

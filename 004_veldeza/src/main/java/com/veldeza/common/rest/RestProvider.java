/*
 * Sends one HTTP call described by a RestRequest and retries it while the server answers with
 * status 429. callService loops over executeCall up to MAX_REQUEST_ATTEMPTS times. Each attempt
 * builds a fresh client with the configured timeouts and turns the request into a GET, POST, PUT,
 * DELETE or PATCH whose URI comes from createURI. checkThrottling turns a 429 into a
 * ThrottlingException whose wait the loop sleeps through; for any other status, the request's
 * response consumer chooses between its success consumers and throwException. The instance records
 * the latest time a non-throttled response arrived.
 */
package com.veldeza.common.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestProvider {
	private static final Logger logger = LoggerFactory.getLogger(RestProvider.class);
	/**
	 * Jackson mapper used to serialize payloads that are not already JSON types.
	 */
	protected ObjectMapper om;
	/**
	 * Set only after a response passes checkThrottling, and only ever moved forward in time.
	 */
	private LocalDateTime lastRequestDate;

	/**
	 * Total number of attempts, the first call included: with 10, callService makes at most 10
	 * calls and sleeps after at most 9 of them.
	 */
	protected Integer MAX_REQUEST_ATTEMPTS = 10;
	/**
	 * Default base URL, used when the request has no non-blank server of its own.
	 */
	protected final String urlApiServer;

	/**
	 * All three values are milliseconds, as RequestConfig expects: 60000 ms is one minute, and the
	 * socket timeout below is 900000 ms, fifteen minutes.
	 */
	private int connectTimeout = 60 * 1000; // timeout: time to connect (connection established)
	/**
	 * No setter exists for this one, so it stays at one minute.
	 */
	private int connectionRequestTimeout = 60 * 1000; // time to obtain a connection from the pool
	private int socketTimeout = 15 * 60 * 1000; // time between each data packet

	public RestProvider(String urlApiServer) {
		this.urlApiServer = urlApiServer;
		this.om = new ObjectMapper();
	}

	public void setMAX_REQUEST_ATTEMPTS(Integer mAX_REQUEST_ATTEMPTS) {
		this.MAX_REQUEST_ATTEMPTS = mAX_REQUEST_ATTEMPTS;
	}

	/**
	 * Changes only the time allowed to establish a connection. Fields are read when each attempt
	 * builds its client, so the change applies to later calls.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectTimeout = connectionTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	protected int getSocketTimeout() {
		return socketTimeout;
	}

	protected int getConnectTimeout() {
		return connectTimeout;
	}

	public int getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}

	/**
	 * Returns whatever executeCall returns on the first attempt that is not throttled. Any
	 * exception other than ThrottlingException leaves at once, with no retry. The cast to T is
	 * unchecked, so a type mismatch shows up at the caller's assignment.
	 */
	public <T> T callService(final RestRequest requestParams) throws Exception {
		String endPoint = requestParams.getEndPointTranslated();
		// The count is raised before each attempt, so retries are logged as attempts 2 through
		// MAX_REQUEST_ATTEMPTS.
		Integer count = 0;
		while (count < MAX_REQUEST_ATTEMPTS) {
		    try {
				count++;
				if( count > 1 )
					logger.info("method {} retry {}", endPoint, count);
				// start invoke service
				return executeCall(requestParams);
			} catch (ThrottlingException te) {
				// wait if needed
				if (count < MAX_REQUEST_ATTEMPTS && te.getMilliSecondsToWait() > 0) {
					// No sleep follows the last attempt, because the loop ends anyway, and a wait
					// of zero or less retries at once. Example with a maximum of 3: attempts 1 and
					// 2 sleep, attempt 3 does not, then the RestException below is thrown.
					manageThrottling(requestParams, te.getMilliSecondsToWait());
				}
			}
		}
		// Reached only when every attempt was throttled; the message uses the endpoint with its
		// path parameters filled in.
		throw new RestException(RestException.CODE.TIMEOUT, requestParams.getContext(), endPoint + " throttling max retry reached");
	}

	/**
	 * Opens a new client for each attempt and closes it, together with the response, when the
	 * attempt ends, so no connection is kept between attempts. Returns null only when
	 * throwException returns instead of throwing, which happens with a custom errors consumer that
	 * does not throw.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T executeCall(final RestRequest requestParams) throws Exception {
		try (CloseableHttpClient httpclient = buildCloseableHttpClient(requestParams).build()) {
			HttpUriRequest request = buildRequest(requestParams);
			try (CloseableHttpResponse response = httpclient.execute(request)) {
				// Must run before the response consumer: a 429 becomes a ThrottlingException here,
				// never reaches the success or error path, and leaves lastRequestDate unchanged.
				checkThrottling(requestParams, request, response);
				setLastRequestDate(LocalDateTime.now());
				// The default consumer accepts only status 200, so a 201 or 204 goes to
				// throwException unless the request sets its own consumer.
				if (requestParams.getResponseConsumer().apply(request, response)) {
					// successConsumer2, when set, takes precedence over successConsumer and also
					// receives the request.
					if( requestParams.getSuccessConsumer2() != null ) {
						return (T) requestParams.getSuccessConsumer2().apply(request, response);
					}
					return (T) requestParams.getSuccessConsumer().apply(response);
				} else {
					throwException(request, response, requestParams);
				}
			}
			return null;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * The wait comes from the request's throttling consumer. Its default throws a RestException
	 * with code THROTTLING, so a 429 ends callService without retry unless the caller supplies a
	 * consumer.
	 */
	protected void checkThrottling(RestRequest requestParams, HttpUriRequest request, HttpResponse response) throws Exception {
		int statusCode = response.getStatusLine().getStatusCode();
		// 429: too many requests
		if (statusCode == 429) {
			long waitingTime = requestParams.getThrottlingConsumer().apply(request, response);
			throw new ThrottlingException(requestParams.getContext(), request.getURI().getPath(), waitingTime);
		}
	}

	/**
	 * Returns a builder rather than a client, so a caller can add settings before build().
	 */
	protected HttpClientBuilder buildCloseableHttpClient(RestRequest requestParams) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectionRequestTimeout).setSocketTimeout(socketTimeout).build();
		return HttpClientBuilder.create().setDefaultRequestConfig(config);
	}

	/**
	 * Blocks the calling thread for waitingTime milliseconds, the unit Thread.sleep uses; an
	 * InterruptedException propagates out of callService.
	 */
	protected void manageThrottling(RestRequest requestParams, long waitingTime) throws Exception {
		if (waitingTime > 0) {
			logger.info("going to sleep for {} s for method {}", waitingTime, requestParams.getEndPoint());
			Thread.sleep(waitingTime);
		}
	}

	/**
	 * Keeps the later of the stored time and the given time, so a call with an earlier time leaves
	 * the field unchanged.
	 */
	private void setLastRequestDate(LocalDateTime ldt) {
		if (lastRequestDate == null || lastRequestDate.isBefore(ldt))
			lastRequestDate = ldt;
	}

	/**
	 * Fills {name} placeholders from the path parameters, joins server and path with exactly one
	 * slash, then appends each query parameter. Example: server "srv/" and endpoint "/items/{id}"
	 * with id 7 give "srv/items/7"; server "srv" and "items/{id}" give the same.
	 */
	protected URI createURI(final RestRequest requestParams) throws URISyntaxException {
		String path = RestUtils.replaceParamsPlaceholder(requestParams.getEndPoint(),requestParams.getPathParams());
		String fullUrl;
		// A null, empty or whitespace-only request server falls back to urlApiServer.
		String server = StringUtils.isNotBlank(requestParams.getUrlServer())?requestParams.getUrlServer():urlApiServer;
		if( server.endsWith("/") ) {
			if( path.startsWith("/")) {
				fullUrl = server + path.substring(1);
			} else {
				fullUrl = server + path;
			}
		} else {
			if( path.startsWith("/")) {
				fullUrl = server + path;
			} else {
				fullUrl = server + "/" + path;
			}
		}
		// Query values are added with toString, so a numeric 5 becomes "5"; their order follows
		// the JSONObject's key iteration.
		URIBuilder uriBuilder = new URIBuilder(fullUrl);
		JSONObject queryParams = requestParams.getQueryParams();
		if (queryParams != null) {
			queryParams.keySet().forEach(key -> {
				uriBuilder.addParameter(key, queryParams.get(key).toString());
			});
		}
		return uriBuilder.build();
	}

	/**
	 * PUT and PATCH send a JSONObject payload as its text and serialize anything else with
	 * Jackson, so a String payload becomes a quoted JSON string. POST has wider handling in
	 * createPostRequest. Headers are applied after the method-specific request is built.
	 */
	protected HttpUriRequest buildRequest(final RestRequest requestParams) throws Exception {
		HttpUriRequest request = null;
		final URI uri = createURI(requestParams);
		HttpUriRequest httpRequest = switch (requestParams.getHttpMethod()) {
		case GET ->
			new HttpGet(uri);
		case POST -> createPostRequest(uri, requestParams);
		case PUT -> {
			HttpPut retVal = new HttpPut(uri);
			if (requestParams.getPayload() != null) {
				String value = requestParams.getPayload() instanceof JSONObject
						? requestParams.getPayload().toString()
						: om.writeValueAsString(requestParams.getPayload());
				HttpEntity entity = new StringEntity(value, ContentType.APPLICATION_JSON);
				retVal.setEntity(entity);
			}
			yield retVal;
		}
		case DELETE ->createDeleteRequest(uri, requestParams);
	    case PATCH -> {
			HttpPatch retVal = new HttpPatch(uri);
			if (requestParams.getPayload() != null) {
				String value = requestParams.getPayload() instanceof JSONObject
						? requestParams.getPayload().toString()
						: om.writeValueAsString(requestParams.getPayload());
				HttpEntity entity = new StringEntity(value, ContentType.APPLICATION_JSON);
				retVal.setEntity(entity);
			}
			yield retVal;
	    }
		// Other HTTP methods, such as HEAD or OPTIONS, are rejected here before any network call.
		default -> throw new RestException("RestProvider", "RestProvider", "Unknown HTTP method name: " + requestParams.getHttpMethod());
		};

		List<Header> headers = requestParams.getHeaders();
		if (headers != null) {
			// setHeaders replaces the request's header set with exactly this list.
			httpRequest.setHeaders(headers.toArray(new Header[0]));
		}

		return httpRequest;

	}

	/**
	 * An HttpEntity payload is sent as given and keeps its own content type. JSONObject, JSONArray
	 * and JsonNode payloads use their toString; other objects go through Jackson. A serialization
	 * failure is rethrown unchecked, with the payload's class in the message.
	 */
	protected HttpRequestBase createPostRequest(URI uri, RestRequest requestParams) {
		HttpPost request = new HttpPost(uri);
		if (requestParams.getPayload() == null) {
			return request;
		}
		if (requestParams.getPayload() instanceof HttpEntity) {
			request.setEntity((HttpEntity) requestParams.getPayload());
			return request;
		}
		String value;
		if (requestParams.getPayload() instanceof JSONObject) {
			value = ((JSONObject) requestParams.getPayload()).toString();
		} else if (requestParams.getPayload() instanceof JSONArray) {
			value = ((JSONArray) requestParams.getPayload()).toString();
		} else if (requestParams.getPayload() instanceof JsonNode) {
			value = ((JsonNode) requestParams.getPayload()).toString();
		} else {
			try {
				value = om.writeValueAsString(requestParams.getPayload());
			} catch (JsonProcessingException jpe) {
				throw new RuntimeException("on createPostRequest unable to transform payload of type "
						+ requestParams.getPayload().getClass() + " to json string", jpe);
			}
		}
		// Every string body built here is declared as application/json.
		HttpEntity entity = new StringEntity(value, ContentType.APPLICATION_JSON);
		request.setEntity(entity);
		return request;
	}

	/**
	 * Ignores the payload, so a DELETE built here carries no body.
	 */
	protected HttpRequestBase createDeleteRequest(URI uri, final RestRequest requestParams) {
		return new HttpDelete(uri);
	}

	/**
	 * With a custom errors consumer, that consumer alone decides the outcome: its string result is
	 * discarded, and if it returns without throwing, executeCall returns null. Otherwise the
	 * message holds the context and request name, then the custom-formatted body followed by a
	 * blank line if that body is not blank, then the error's own printout. All of it is thrown in
	 * a RestException with the SrHttpError attached.
	 */
	protected void throwException(HttpUriRequest request, HttpResponse response, final RestRequest requestParams)
			throws Exception {
		if( requestParams.getErrorsConsumer() != null) {
			// case 1: custom errors consumer
			requestParams.getErrorsConsumer().apply(request, response);
		} else {
			// case 2: build the http error and throw it
			SrHttpError httpError = new SrHttpError(request, response);
			String responseError = requestParams.getFormatErrorsCustom().apply(httpError.getResponse());
			String msg = String.format("%s %s request failed:" + System.lineSeparator(),requestParams.getContext(), requestParams.getName());
			if (StringUtils.isNotBlank(responseError)) {
				msg += responseError + System.lineSeparator() + System.lineSeparator();
			}
			msg += httpError.printAsHttpErrorMessage();
			throw new RestException("RestProvider", "RestProvider", msg, httpError);
		}
	}

	/**
	 * Stack index 0 is getStackTrace, 1 is this method and 2 its caller, so level 0 names the
	 * caller and level 1 the caller's caller.
	 */
	protected String getMethodName(int level) {
		return Thread.currentThread().getStackTrace()[level + 2].getMethodName();
	}

	/**
	 * Null until the first non-throttled response.
	 */
	public LocalDateTime getLastRequestDate() {
		return lastRequestDate;
	}
}

/*
 * Wraps the Selling Partner API for one marketplace channel. Each public operation fills path and
 * query JSON and calls callApi, which swaps in a restricted data token when the method needs one
 * and passes a request supplier to call. call builds, signs and sends the request through
 * executeCall, retrying on throttling until the waiting budget is spent. Grantless Login with
 * Amazon tokens and STS credentials are fetched on demand and shared through cachedTokens until
 * shortly before they expire. Paginated operations loop on the next token, and the SQS methods use
 * the same call loop with their own signed requests.
 */
package com.veldeza.amazon_api.sp_api;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.CharStreams;
import com.veldeza.amazon_api.enums.AmzReportTypeEnum;
import com.veldeza.amazon_api.enums.MessageSystemAttributeNamesEnum;
import com.veldeza.amazon_api.sp_api.enums.AWSQueueEnum;
import com.veldeza.amazon_api.sp_api.enums.AmazonChannelEnum;
import com.veldeza.amazon_api.sp_api.enums.RequestServiceNameEnum;
import com.veldeza.amazon_api.sp_api.enums.RestrictedResourceElementEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiLWAAuthorizationScopeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiLWAGrantTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiMethodEnum;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.common.utils.GenericCacheWithExpiration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

/**
 * Client of the Selling Partner API for one marketplace: Login with Amazon tokens, restricted data
 * tokens, optional AWS signature (when IAM keys are configured), throttling retries and the SQS
 * queue of application notifications. Application settings come from system properties:
 * amazon.spapi.lwa_client_id, amazon.spapi.aws_access_key_id, amazon.spapi.aws_secret_access_key
 * and amazon.spapi.role_arn.
 */
public class APIServer extends RestProvider {

	private static final Logger logger = LoggerFactory.getLogger(APIServer.class);

	/**
	 * lwaGrantlessToken and stsCredentials build the keys of cachedTokens entries.
	 */
	public enum TokenTypeEnum {
		lwaAccessToken, lwaGrantlessToken, stsCredentials
	}

	/**
	 * Label given to every RestRequest, RestException and log line of this client.
	 */
	private final String context = "SP_API";
	private final String userAgent = "Veldeza/2.0 (Language=Java)";

	private final AmazonChannelEnum channel;
	private final String lwaClientSecret;
	/**
	 * Holds grantless tokens under lwaGrantlessToken_ plus the scope value, and STS credentials
	 * under stsCredentials. Each entry is stored with the expiry passed to put, and a null get is
	 * treated as a miss.
	 */
	private final GenericCacheWithExpiration<Object> cachedTokens = new GenericCacheWithExpiration<>();

	/**
	 * Total time, in milliseconds, a call may spend waiting on throttling before it gives up.
	 */
	private long maxThrottlingWaitingTime = 5 * 60 * 1000L;
	/**
	 * Floor for every throttling wait: a rate header asking for a shorter pause still waits 2000
	 * ms. With the default budget of 300000 ms, a call can therefore wait at most 150 times.
	 */
	private final long defaultThrottlingWaitingTime = 2000L;

	/**
	 * Only 200, 201, 202 and 204 count as success; an empty 204 body comes out as an empty JSON
	 * object through jsonConsumer.
	 */
	private final RestRequest.ResponseConsumer responseConsumer = (request, response) -> Arrays.asList(200, 201, 202, 204)
			.contains(response.getStatusLine().getStatusCode());

	/**
	 * Waits one period of the rate limit the response announces (x-amzn-RateLimit-Limit, requests
	 * per second), or 2 seconds when it is missing.
	 */
	private final RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {
		long waitingTime = defaultThrottlingWaitingTime;
		try {
			Header header = response.getFirstHeader("x-amzn-RateLimit-Limit");
			if (header != null && StringUtils.isNotBlank(header.getValue())) {
				// A non-numeric header makes parseDouble throw; the catch logs it and keeps the
				// 2000 ms default.
				double rate = Double.parseDouble(header.getValue());
				if (rate > 0) {
					// Example: a limit of 0.1 requests per second gives ceil(1000 / 0.1) = 10000
					// ms, while a limit of 10 gives 100 ms, which is raised to the 2000 ms floor.
					// A zero or negative rate keeps the default.
					waitingTime = Math.max(defaultThrottlingWaitingTime, (long) Math.ceil(1000.0 / rate));
				}
			}
		} catch (Exception ex) {
			logger.warn("{} - error reading x-amzn-RateLimit-Limit", context, ex);
		}
		return waitingTime;
	};

	/**
	 * The exception message is the response body, so callers can read the SP-API errors as JSON.
	 */
	private final RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
		// The body is read once here and reused for both the log line and the exception text.
		String body = readBody(response);
		logger.warn("{} {} {} failed with status {}: {}", context, request.getMethod(), request.getURI(),
				response.getStatusLine().getStatusCode(), body);
		// The status code becomes the exception code; an empty body falls back to the status line
		// text.
		throw new RestException(String.valueOf(response.getStatusLine().getStatusCode()), context,
				StringUtils.isNotBlank(body) ? body : response.getStatusLine().toString());
	};

	public APIServer(AmazonChannelEnum channel, String lwaClientSecret) {
		// The channel's SP service URL is the base URL handed to RestProvider.
		super(channel.getSpServiceUrl());
		this.channel = channel;
		this.lwaClientSecret = lwaClientSecret;
	}

	public void setMaxThrottlingWaitingTime(long maxThrottlingWaitingTime) {
		// Value in milliseconds, read on every throttle inside call, so it affects later calls.
		// With 0, the first throttle that asks for any wait ends in a TIMEOUT RestException.
		this.maxThrottlingWaitingTime = maxThrottlingWaitingTime;
	}

	public GenericCacheWithExpiration<Object> getCachedTokens() {
		return cachedTokens;
	}

	public String getLWACredentialClientId() {
		// Returns an empty string, not null, when the property is unset, so the LWA form still
		// sends the client id field.
		return System.getProperty("amazon.spapi.lwa_client_id", "");
	}

	private static String readBody(HttpResponse response) throws IOException {
		// A response with no entity reads as an empty body, which jsonConsumer turns into an empty
		// object.
		if (response.getEntity() == null) {
			return "";
		}
		// try-with-resources closes the content stream, and the bytes are decoded as UTF-8.
		try (InputStream is = response.getEntity().getContent()) {
			return CharStreams.toString(new InputStreamReader(is, StandardCharsets.UTF_8));
		}
	}

	private RestRequest.SuccessConsumer<JsonNode> jsonConsumer() {
		return response -> {
			String body = readBody(response);
			// A blank body gives an empty ObjectNode rather than null, so callers can chain
			// path(...) without null checks.
			return StringUtils.isBlank(body) ? om.createObjectNode() : om.readTree(body);
		};
	}

	private <T> T convert(JsonNode node, Class<T> clazz) {
		try {
			// A null, missing or JSON-null node gives null rather than an exception; mapping
			// failures become a RestException named convert.
			return node == null || node.isMissingNode() || node.isNull() ? null : om.treeToValue(node, clazz);
		} catch (Exception e) {
			throw new RestException("convert", context, e.getLocalizedMessage(), e);
		}
	}

	private <T> List<T> convertList(JsonNode node, Class<T> clazz) {
		List<T> res = new ArrayList<>();
		// Anything that is not an array, a missing node included, gives an empty list. Each
		// element goes through convert, so a JSON-null element yields a null entry.
		if (node != null && node.isArray()) {
			node.forEach(n -> res.add(convert(n, clazz)));
		}
		return res;
	}

	/**
	 * Flattens a request object into query parameters: lists become comma separated values.
	 */
	private JSONObject toQueryParams(Object payload) {
		JSONObject res = new JSONObject();
		if (payload == null) {
			return res;
		}
		JsonNode node = om.valueToTree(payload);
		node.fields().forEachRemaining(e -> {
			JsonNode v = e.getValue();
			// Null fields are skipped so they are not sent as the text null, which is what asText
			// gives for a null node.
			if (v.isNull()) {
				return;
			}
			if (v.isArray()) {
				List<String> values = new ArrayList<>();
				// Example: a list [A1, A2] becomes the single value A1,A2; other values use their
				// text form, so a number 100 becomes 100.
				v.forEach(i -> values.add(i.asText()));
				res.put(e.getKey(), String.join(",", values));
			} else {
				res.put(e.getKey(), v.asText());
			}
		});
		return res;
	}

	// ---------------------------------------------------------------------------------------
	// Request building, signing and execution
	// ---------------------------------------------------------------------------------------

	/**
	 * AWS credentials used to sign: the ones in params, else temporary STS credentials when IAM
	 * keys are configured, else none (the request goes unsigned).
	 */
	private AWSCredentials getSigningCredentials(RequestParameters params) {
		// Keys in params come first. With a session token they make session credentials; without
		// one, basic credentials.
		if (StringUtils.isNotBlank(params.getAwsAccessKeyId())) {
			if (StringUtils.isNotBlank(params.getAwsSessionToken())) {
				return new BasicSessionCredentials(params.getAwsAccessKeyId(), params.getAwsSecretAccessKey(), params.getAwsSessionToken());
			}
			return new BasicAWSCredentials(params.getAwsAccessKeyId(), params.getAwsSecretAccessKey());
		}
		// Otherwise temporary role credentials are used. getSTSCredentials returns an empty
		// response when no role ARN is set, and the blank check below then leaves the request
		// unsigned.
		if (isAwsConfigured()) {
			STSCredentialsResponse sts = getSTSCredentials();
			if (StringUtils.isNotBlank(sts.getAccessKeyId())) {
				return new BasicSessionCredentials(sts.getAccessKeyId(), sts.getSecretAccessKey(), sts.getSessionToken());
			}
		}
		return null;
	}

	/**
	 * Both the IAM access key id and the secret key properties must be non-blank; the role ARN is
	 * checked separately in getSTSCredentials.
	 */
	private boolean isAwsConfigured() {
		return StringUtils.isNotBlank(System.getProperty("amazon.spapi.aws_access_key_id"))
				&& StringUtils.isNotBlank(System.getProperty("amazon.spapi.aws_secret_access_key"));
	}

	private void sign(RestRequest request, AWSCredentials credentials, RequestServiceNameEnum service, String region) {
		AWS4Signer signer = new AWS4Signer();
		signer.setServiceName(service.getServiceName());
		signer.setRegionName(region);
		// The AWS4 signer works on an SpApiRestRequest wrapping the RestRequest; the service and
		// region set the credential scope of the signature.
		signer.sign(new SpApiRestRequest(request), credentials);
	}

	private List<Header> buildHeaders(String accessToken) {
		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader(HttpHeaders.CONTENT_TYPE, "application/json"));
		headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
		headers.add(new BasicHeader(HttpHeaders.USER_AGENT, userAgent));
		// The x-amz-access-token header is left out when no token is given, as for STS and SQS
		// requests, which build their own headers.
		if (StringUtils.isNotBlank(accessToken)) {
			headers.add(new BasicHeader("x-amz-access-token", accessToken));
		}
		return headers;
	}

	/**
	 * Restricted operations need a restricted data token; getReportDocument only for restricted
	 * report types.
	 */
	private boolean isRestricted(SpApiMethodEnum method, RequestParameters params) {
		// A null or FALSE restricted flag counts as not restricted.
		if (!Boolean.TRUE.equals(method.getRestricted())) {
			return false;
		}
		if (method == SpApiMethodEnum.getReportDocument) {
			// A report type unknown to AmzReportTypeEnum yields null, and then no restricted token
			// is requested.
			AmzReportTypeEnum type = AmzReportTypeEnum.fromTypeSpApi(params.getReportType());
			return type != null && Boolean.TRUE.equals(type.getRestricted());
		}
		return true;
	}

	/**
	 * Builds a ready to send SP-API request: path and query parameters, payload, access token (or
	 * restricted data token) and, when possible, the AWS signature.
	 */
	private AmzRestRequest buildRequest(SpApiMethodEnum method, String name, RequestParameters params, JSONObject pathParams,
			JSONObject queryParams, Object payload, String accessToken) {
		// A server set in params overrides the default base URL.
		String urlServer = StringUtils.isNotBlank(params.getUrlServer()) ? params.getUrlServer() : urlApiServer;
		AmzRestRequest request = new AmzRestRequest(context, name, method, urlServer);
		request.setPathParams(pathParams);
		// An empty query object is stored as null rather than as an empty object.
		request.setQueryParams(queryParams != null && !queryParams.isEmpty() ? queryParams : null);
		request.setPayload(payload);
		request.setHeaders(buildHeaders(accessToken));
		request.setResponseConsumer(responseConsumer);
		request.setThrottlingConsumer(throttlingConsumer);
		request.setErrorsConsumer(errorsConsumer);
		// Signing happens only for methods flagged needSignature, and only when
		// getSigningCredentials finds credentials; otherwise the request goes out with the access
		// token alone.
		if (Boolean.TRUE.equals(method.getNeedSignature())) {
			AWSCredentials credentials = getSigningCredentials(params);
			if (credentials != null) {
				// The region comes from params, else from the channel; the service name defaults
				// to EXECUTE_API.
				String region = StringUtils.isNotBlank(params.getAwsRegion()) ? params.getAwsRegion() : channel.getAwsRegion();
				sign(request, credentials, params.getServiceName() != null ? params.getServiceName() : RequestServiceNameEnum.EXECUTE_API, region);
			}
		}
		return request;
	}

	/**
	 * Sends the request built by the supplier (rebuilt, and so re-signed, on every attempt),
	 * waiting on throttling until maxThrottlingWaitingTime is spent. With retryOnThrolling false a
	 * throttled call throws ThrottlingException at once.
	 */
	@SuppressWarnings("unchecked")
	private <T> T call(Supplier<RestRequest> builder, RequestParameters params, String name) {
		// Milliseconds already spent waiting across attempts, compared with
		// maxThrottlingWaitingTime before each further wait.
		long waitingTime = 0L;
		RestRequest request = null;
		try {
			while (true) {
				// Each attempt gets a fresh request from the supplier, so the signature and its
				// timestamp are recomputed after every wait.
				request = builder.get();
				try {
					return (T) executeCall(request);
				} catch (ThrottlingException te) {
					// Only an explicit FALSE stops retrying; null params or a null flag keep
					// retrying.
					if (params != null && Boolean.FALSE.equals(params.getRetryOnThrolling())) {
						throw te;
					}
					// Checked before waiting. With 298000 ms already waited, a 2000 ms wait
					// reaches exactly 300000 and is still allowed; the next 2000 ms would exceed
					// the default budget and end the call with TIMEOUT.
					if (waitingTime + te.getMilliSecondsToWait() > maxThrottlingWaitingTime) {
						throw new RestException(RestException.CODE.TIMEOUT, context, request.getEndPointTranslated()
								+ " throttling max retry reached (waited " + waitingTime / 1000 + " sec. without response)");
					}
					// The wait itself is delegated to manageThrottling, using the time the
					// throttling consumer computed.
					manageThrottling(request, te.getMilliSecondsToWait());
					waitingTime += te.getMilliSecondsToWait();
				}
			}
		} catch (ThrottlingException te) {
			// ThrottlingException and RestException pass through unchanged. Any other exception,
			// including one from building or signing the request, is wrapped in a RestException
			// named after the operation.
			throw te;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(name, context, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Calls an SP-API operation with the seller's access token and returns the JSON body.
	 */
	private JsonNode callApi(SpApiMethodEnum method, String name, RequestParameters params, JSONObject pathParams,
			JSONObject queryParams, Object payload) {
		// The seller's token from params is used unless the method is restricted.
		String accessToken = params.getAccessToken();
		if (isRestricted(method, params)) {
			// The path given to the restricted data token has its placeholders filled from the
			// path parameters and a leading slash, matching the request the token will authorize.
			String path = "/" + RestUtils.replaceParamsPlaceholder(method.getEndPoint(), pathParams);
			accessToken = createRestrictedDataToken(params, method, path);
		}
		// The token is fetched once, before the retry loop, so throttling retries reuse it instead
		// of asking for a new one.
		final String token = accessToken;
		return call(() -> {
			AmzRestRequest request = buildRequest(method, name, params, pathParams, queryParams, payload, token);
			// Every response body is parsed to JSON; callers map it to typed results through
			// convert.
			request.setSuccessConsumer(jsonConsumer());
			return request;
		}, params, name);
	}

	private JsonNode callGrantless(SpApiMethodEnum method, String name, RequestParameters params, SpApiLWAAuthorizationScopeEnum scope,
			JSONObject pathParams, Object payload) {
		// A copy carries the grantless token, leaving the caller's params and their seller token
		// untouched.
		RequestParameters grantless = copy(params);
		grantless.setAccessToken(getGrantlessToken(scope).getAccessToken());
		// Grantless calls are sent without query parameters.
		return callApi(method, name, grantless, pathParams, null, payload);
	}

	private RequestParameters copy(RequestParameters params) {
		RequestParameters res = new RequestParameters();
		res.setAccessToken(params.getAccessToken());
		res.setUrlServer(params.getUrlServer());
		res.setAwsAccessKeyId(params.getAwsAccessKeyId());
		res.setAwsSecretAccessKey(params.getAwsSecretAccessKey());
		res.setAwsSessionToken(params.getAwsSessionToken());
		res.setAwsRegion(params.getAwsRegion());
		res.setServiceName(params.getServiceName());
		res.setRetryOnThrolling(params.getRetryOnThrolling());
		res.setSellerId(params.getSellerId());
		return res;
	}

	private static JSONObject pathParam(String key, String value) {
		JSONObject res = new JSONObject();
		res.put(key, value);
		return res;
	}

	private static String encodePath(String value) {
		try {
			// URLEncoder writes a space as +, which in a path would stay a plus; the replace turns
			// it into %20. Example: A B/1 becomes A%20B%2F1. A literal + in the value is already
			// encoded as %2B, so the replace leaves it alone.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return value;
		}
	}

	private String createRestrictedDataToken(RequestParameters params, SpApiMethodEnum method, String path) {
		ObjectNode resource = om.createObjectNode();
		// One restricted resource: the HTTP method and the filled path of the call it will
		// authorize.
		resource.put("method", method.getHttpMethod().toString());
		resource.put("path", path);
		// Data elements are listed for methods that declare them, but never for getReportDocument,
		// whose restriction depends on the report type.
		if (method.getRestrictedResources() != null && method != SpApiMethodEnum.getReportDocument) {
			ArrayNode elements = resource.putArray("dataElements");
			for (RestrictedResourceElementEnum e : method.getRestrictedResources()) {
				elements.add(e.toString());
			}
		}
		ObjectNode payload = om.createObjectNode();
		payload.putArray("restrictedResources").add(resource);
		// Goes through callApi with the caller's params, so this call uses the seller's access
		// token and the same signing and throttling handling.
		JsonNode res = callApi(SpApiMethodEnum.restricted_token, "createRestrictedDataToken", params, null, null, payload);
		return convert(res, CreateRestrictedDataTokenResponse.class).getRestrictedDataToken();
	}

	// ---------------------------------------------------------------------------------------
	// Login with Amazon, STS
	// ---------------------------------------------------------------------------------------

	private AccessTokenResponse requestLWAToken(AccessTokenRequest params, String name) {
		// The client id and secret are written into the caller's request object before it is
		// turned into a form.
		params.setClientId(getLWACredentialClientId());
		params.setClientSecret(lwaClientSecret);
		Map<String, Object> fields = om.convertValue(params, new TypeReference<Map<String, Object>>() {
		});
		// Fields left null are dropped from the form; the others are sent as their toString text.
		List<NameValuePair> form = fields.entrySet().stream().filter(e -> e.getValue() != null)
				.map(e -> new BasicNameValuePair(e.getKey(), e.getValue().toString())).collect(Collectors.toList());
		// params is null for LWA calls, so throttling is always retried up to the waiting budget.
		return call(() -> {
			// Sent to the channel's LWA server, not to the SP-API base URL.
			RestRequest request = new RestRequest(context, name, SpApiMethodEnum.token.getHttpMethod(),
					SpApiMethodEnum.token.getEndPoint(), null, channel.getSpLWAServer());
			// The form list is built once, above the supplier; each attempt wraps it in a new
			// UTF-8 url-encoded entity.
			request.setPayload(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			request.setHeaders(new ArrayList<>(Arrays.asList(new BasicHeader(HttpHeaders.ACCEPT, "application/json"),
					new BasicHeader(HttpHeaders.USER_AGENT, userAgent))));
			request.setResponseConsumer(responseConsumer);
			request.setThrottlingConsumer(throttlingConsumer);
			request.setErrorsConsumer(errorsConsumer);
			request.setSuccessConsumer(response -> om.readValue(readBody(response), AccessTokenResponse.class));
			return request;
		}, null, name);
	}

	/**
	 * Exchanges an authorization code or a refresh token (as set in params) for a seller access
	 * token.
	 */
	public AccessTokenResponse clientAuthentication(AccessTokenRequest params) throws RestException {
		return requestLWAToken(params, "clientAuthentication");
	}

	private AccessTokenResponse getGrantlessToken(SpApiLWAAuthorizationScopeEnum scope) {
		// One cache entry per scope, so the notifications and migration scopes each get their own
		// token.
		String key = TokenTypeEnum.lwaGrantlessToken + "_" + scope.getValue();
		AccessTokenResponse res = (AccessTokenResponse) cachedTokens.get(key);
		// On a miss, a client_credentials token is requested and stored. An expiresIn of 3600 is
		// kept for 3540, a missing expiresIn counts as 3600, and a value under 60 is clamped to 0.
		if (res == null) {
			AccessTokenRequest request = new AccessTokenRequest();
			request.setGrantType(SpApiLWAGrantTypeEnum.client_credentials);
			request.setScope(scope);
			res = requestLWAToken(request, "getGrantlessToken");
			// one minute of margin on the announced lifetime
			cachedTokens.put(key, res, (int) Math.max(0L, (res.getExpiresIn() != null ? res.getExpiresIn() : 3600L) - 60L));
		}
		return res;
	}

	/**
	 * Grantless token for the authorization (migration) API.
	 */
	public AccessTokenResponse getLWAAccessToken() throws RestException {
		return getGrantlessToken(SpApiLWAAuthorizationScopeEnum.SCOPE_MIGRATION_API);
	}

	/**
	 * Temporary credentials of the configured IAM role, cached until they expire; empty when no
	 * IAM keys are configured.
	 */
	public STSCredentialsResponse getSTSCredentials() throws RestException {
		// A cached, unexpired set is returned before any configuration check.
		STSCredentialsResponse res = (STSCredentialsResponse) cachedTokens.get(TokenTypeEnum.stsCredentials.toString());
		if (res != null) {
			return res;
		}
		// Without IAM keys or a role ARN, an empty response is returned and nothing is cached, so
		// getSigningCredentials finds a blank key and leaves requests unsigned.
		if (!isAwsConfigured() || StringUtils.isBlank(System.getProperty("amazon.spapi.role_arn"))) {
			return new STSCredentialsResponse();
		}
		// The long-lived IAM keys sign the STS call itself; the temporary credentials it returns
		// are what SP-API requests get signed with.
		final AWSCredentials iam = new BasicAWSCredentials(System.getProperty("amazon.spapi.aws_access_key_id"),
				System.getProperty("amazon.spapi.aws_secret_access_key"));
		JSONObject query = new JSONObject();
		// AssumeRole query for the configured role ARN with a fixed role session name; the Accept
		// header below asks for a JSON answer.
		query.put("Action", "AssumeRole");
		query.put("Version", "2011-06-15");
		query.put("RoleArn", System.getProperty("amazon.spapi.role_arn"));
		query.put("RoleSessionName", "veldeza-sp-api");
		res = call(() -> {
			AmzRestRequest request = new AmzRestRequest(context, "getSTSCredentials", HttpMethod.GET, "/", null, channel.getAwsSTSServer());
			request.setQueryParams(query);
			request.setHeaders(new ArrayList<>(Arrays.asList(new BasicHeader(HttpHeaders.ACCEPT, "application/json"))));
			request.setResponseConsumer(responseConsumer);
			request.setThrottlingConsumer(throttlingConsumer);
			request.setErrorsConsumer(errorsConsumer);
			request.setSuccessConsumer(response -> om.readValue(readBody(response), STSCredentialsResponse.class));
			sign(request, iam, RequestServiceNameEnum.STS, channel.getAwsRegion());
			return request;
		}, null, "getSTSCredentials");
		// Cached until 5 minutes before they expire, so credentials expiring at 12:00 are reused
		// until 11:55. Without an expiration nothing is cached, and the next call asks STS again.
		if (res.getExpiration() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(res.getExpiration());
			cal.add(Calendar.MINUTE, -5);
			cachedTokens.put(TokenTypeEnum.stsCredentials.toString(), res, cal.getTime());
		}
		return res;
	}

	/**
	 * Seller central consent page the seller is sent to; no call is made.
	 */
	public String buildAuthorizationEndpoint(AuthorizationRequest params) throws RestException {
		try {
			// Each top-level property of the serialized request becomes one query parameter on the
			// seller central authorize path.
			JSONObject jsonParams = new JSONObject(om.writeValueAsString(params));
			URIBuilder uriBuilder = new URIBuilder(channel.getSpSellerCentralServer()).setPath("/" + SpApiMethodEnum.authorizeUri.getEndPoint());
			jsonParams.keySet().forEach(key -> uriBuilder.addParameter(key, jsonParams.get(key).toString()));
			return uriBuilder.build().toString();
		} catch (Exception e) {
			throw new RestException("buildAuthorizationEndpoint", context, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Trades an MWS auth token for an LWA authorization code; params must carry a grantless access
	 * token.
	 */
	public SpApiResponse<String> clientAuthorization(RequestParameters params, AuthorizationRequest payload) throws RestException {
		JSONObject query = new JSONObject();
		query.put("sellingPartnerId", payload.getSellingPartnerId());
		query.put("developerId", payload.getDeveloperId());
		query.put("mwsAuthToken", payload.getMwsAuthToken());
		// One-element array, so the success consumer lambda can hand out the x-amzn-RequestId
		// header; a later attempt overwrites it.
		final String[] requestId = new String[1];
		AuthorizationResponse res = call(() -> {
			AmzRestRequest request = buildRequest(SpApiMethodEnum.authorize, "clientAuthorization", params, null, query, null, params.getAccessToken());
			request.setSuccessConsumer(response -> {
				Header h = response.getFirstHeader("x-amzn-RequestId");
				requestId[0] = h != null ? h.getValue() : null;
				return om.readValue(readBody(response), AuthorizationResponse.class);
			});
			return request;
		}, params, "clientAuthorization");
		// A response without a payload gives a null authorization code, still paired with the
		// request id.
		return new SpApiResponse<>(requestId[0], res.getPayload() != null ? res.getPayload().getAuthorizationCode() : null);
	}

	// ---------------------------------------------------------------------------------------
	// Feeds
	// ---------------------------------------------------------------------------------------

	public CreateFeedDocumentResponse createFeedDocument(RequestParameters params, CreateFeedDocumentRequest payload) throws RestException {
		return convert(callApi(SpApiMethodEnum.createFeedDocument, "createFeedDocument", params, null, null, payload), CreateFeedDocumentResponse.class);
	}

	public String createFeed(RequestParameters params, CreateFeedRequest payload) throws RestException {
		// Only feedId is read; a missing one becomes an empty string through path and asText.
		return callApi(SpApiMethodEnum.createFeed, "createFeed", params, null, null, payload).path("feedId").asText();
	}

	public SpApiFeed getFeed(RequestParameters params) throws RestException {
		// The feed id is taken from params.sValue, as in the other single-item getters below.
		return convert(callApi(SpApiMethodEnum.getFeed, "getFeed", params, pathParam("feedId", params.getSValue()), null, null), SpApiFeed.class);
	}

	public SpApiFeedDocument getFeedDocument(RequestParameters params) throws RestException {
		return convert(callApi(SpApiMethodEnum.getFeedDocument, "getFeedDocument", params, pathParam("feedDocumentId", params.getSValue()), null, null),
				SpApiFeedDocument.class);
	}

	/**
	 * Feeds of type params.reportType in the statuses listed (comma separated) in params.sValue.
	 */
	public List<SpApiFeed> getFeeds(RequestParameters params) throws RestException {
		List<SpApiFeed> res = new ArrayList<>();
		JSONObject query = new JSONObject();
		query.put("feedTypes", params.getReportType());
		query.put("processingStatuses", params.getSValue());
		// 100 feeds per page; pages are gathered until a response has no nextToken.
		query.put("pageSize", "100");
		while (true) {
			JsonNode node = callApi(SpApiMethodEnum.getFeeds, "getFeeds", params, null, query, null);
			res.addAll(convertList(node.path("feeds"), SpApiFeed.class));
			// asText with a default turns a missing nextToken into an empty string, which ends the
			// loop.
			String nextToken = node.path("nextToken").asText("");
			if (StringUtils.isBlank(nextToken)) {
				return res;
			}
			// with nextToken no other parameter may be sent
			query = new JSONObject();
			query.put("nextToken", nextToken);
		}
	}

	public Boolean cancelFeed(RequestParameters params) throws RestException {
		// The response body is ignored and any failure surfaces as an exception, so TRUE means the
		// call returned success.
		callApi(SpApiMethodEnum.cancelFeed, "cancelFeed", params, pathParam("feedId", params.getSValue()), null, null);
		return Boolean.TRUE;
	}

	// ---------------------------------------------------------------------------------------
	// Reports
	// ---------------------------------------------------------------------------------------

	public String createReport(RequestParameters params, CreateReportRequest payload) throws RestException {
		return callApi(SpApiMethodEnum.createReport, "createReport", params, null, null, payload).path("reportId").asText();
	}

	public List<SpApiReport> getReports(RequestParameters params, GetReportsRequest payload) throws RestException {
		List<SpApiReport> res = new ArrayList<>();
		// Payload fields form the first page's query; later pages send only nextToken, as in
		// getFeeds.
		JSONObject query = toQueryParams(payload);
		while (true) {
			JsonNode node = callApi(SpApiMethodEnum.getReports, "getReports", params, null, query, null);
			res.addAll(convertList(node.path("reports"), SpApiReport.class));
			String nextToken = node.path("nextToken").asText("");
			if (StringUtils.isBlank(nextToken)) {
				return res;
			}
			query = new JSONObject();
			query.put("nextToken", nextToken);
		}
	}

	public SpApiReport getReport(RequestParameters params) throws RestException {
		return convert(callApi(SpApiMethodEnum.getReport, "getReport", params, pathParam("reportId", params.getSValue()), null, null), SpApiReport.class);
	}

	public SpApiReportDocument getReportDocument(RequestParameters params) throws RestException {
		return convert(callApi(SpApiMethodEnum.getReportDocument, "getReportDocument", params, pathParam("reportDocumentId", params.getSValue()), null, null),
				SpApiReportDocument.class);
	}

	// ---------------------------------------------------------------------------------------
	// Orders, finances
	// ---------------------------------------------------------------------------------------

	public SpApiOrder getOrder(RequestParameters params) throws RestException {
		JsonNode node = callApi(SpApiMethodEnum.getOrder, "getOrder", params, pathParam("orderId", params.getSValue()), null, null);
		SpApiOrder res = convert(node.path("payload"), SpApiOrder.class);
		// A missing payload gives an empty SpApiOrder rather than null.
		return res != null ? res : new SpApiOrder();
	}

	/**
	 * One page of orders; the caller goes on with the returned next token.
	 */
	public SpApiOrdersResult getOrdersChunked(RequestParameters params, GetOrdersRequest payload) throws RestException {
		JSONObject query = toQueryParams(payload);
		// Set when the caller passes the previous page's NextToken in the payload.
		if (query.has("NextToken")) {
			// with NextToken only the marketplace may be repeated
			JSONObject next = new JSONObject();
			// Example: a payload with NextToken, MarketplaceIds and CreatedAfter sends only
			// NextToken and MarketplaceIds.
			next.put("NextToken", query.get("NextToken"));
			next.put("MarketplaceIds", query.get("MarketplaceIds"));
			query = next;
		}
		JsonNode node = callApi(SpApiMethodEnum.getOrders, "getOrders", params, null, query, null).path("payload");
		// asText(null) keeps the next token null on the last page, so callers can stop on null.
		return new SpApiOrdersResult(convertList(node.path("Orders"), SpApiOrder.class), node.path("NextToken").asText(null));
	}

	public List<SpApiOrderItem> getOrderItems(RequestParameters params) throws RestException {
		List<SpApiOrderItem> res = new ArrayList<>();
		// The first page has no query, and later pages carry only NextToken, while the order id
		// stays in the path.
		JSONObject query = null;
		while (true) {
			JsonNode node = callApi(SpApiMethodEnum.getOrderItems, "getOrderItems", params, pathParam("orderId", params.getSValue()), query, null)
					.path("payload");
			res.addAll(convertList(node.path("OrderItems"), SpApiOrderItem.class));
			String nextToken = node.path("NextToken").asText("");
			if (StringUtils.isBlank(nextToken)) {
				return res;
			}
			query = new JSONObject();
			query.put("NextToken", nextToken);
		}
	}

	public List<SpApiFinancialEvents> listFinancialEventsByOrderId(RequestParameters params, ListFinancialEventsByOrderIdRequest payload) throws RestException {
		List<SpApiFinancialEvents> res = new ArrayList<>();
		JSONObject query = toQueryParams(payload);
		while (true) {
			JsonNode node = callApi(SpApiMethodEnum.listFinancialEventsByOrderId, "listFinancialEventsByOrderId", params,
					pathParam("orderId", params.getSValue()), query, null);
			ListFinancialEventsResponse response = convert(node, ListFinancialEventsResponse.class);
			// A response without a payload ends the loop with the events gathered so far.
			if (response == null || response.getPayload() == null) {
				return res;
			}
			if (response.getPayload().getFinancialEvents() != null) {
				res.add(response.getPayload().getFinancialEvents());
			}
			if (StringUtils.isBlank(response.getPayload().getNextToken())) {
				return res;
			}
			// Unlike getFeeds and getReports, the first page's query is kept, and NextToken is
			// added to it.
			query.put("NextToken", response.getPayload().getNextToken());
		}
	}

	// ---------------------------------------------------------------------------------------
	// Catalog, pricing, inventory
	// ---------------------------------------------------------------------------------------

	public List<SpApiCatalogItem> searchCatalogItems(RequestParameters params, CatalogItemsRequest payload) throws RestException {
		List<SpApiCatalogItem> res = new ArrayList<>();
		JSONObject query = toQueryParams(payload);
		while (true) {
			CatalogItemsResponse response = convert(callApi(SpApiMethodEnum.searchCatalogItems, "searchCatalogItems", params, null, query, null),
					CatalogItemsResponse.class);
			if (response == null) {
				return res;
			}
			if (response.getItems() != null) {
				res.addAll(response.getItems());
			}
			if (response.getPagination() == null || StringUtils.isBlank(response.getPagination().getNextToken())) {
				return res;
			}
			// pageToken is added to the unchanged query, so the search filters are sent again on
			// every page.
			query.put("pageToken", response.getPagination().getNextToken());
		}
	}

	/**
	 * Payloads of the item offers batch; responses without a payload are left out.
	 */
	public List<GetOffersResult> getItemOffersBatch(RequestParameters params, GetItemOffersBatchRequest payload) throws RestException {
		JsonNode node = callApi(SpApiMethodEnum.getItemOffersBatch, "getItemOffersBatch", params, null, null, payload);
		// Responses whose body or payload is missing are dropped; only the payloads are returned.
		return convertList(node.path("responses"), GetItemOffersResponse.class).stream()
				.filter(r -> r.getBody() != null && r.getBody().getPayload() != null)
				.map(r -> r.getBody().getPayload()).collect(Collectors.toList());
	}

	public List<GetItemOffersResponse> getListingOffersBatch(RequestParameters params, GetItemOffersBatchRequest payload) throws RestException {
		JsonNode node = callApi(SpApiMethodEnum.getListingOffersBatch, "getListingOffersBatch", params, null, null, payload);
		// Unlike getItemOffersBatch, every response is returned as it is, including those without
		// a payload.
		return convertList(node.path("responses"), GetItemOffersResponse.class);
	}

	public List<SpApiInventorySummary> getInventorySummaries(RequestParameters params, GetInventorySummariesRequest payload) throws RestException {
		List<SpApiInventorySummary> res = new ArrayList<>();
		JSONObject query = toQueryParams(payload);
		while (true) {
			JsonNode node = callApi(SpApiMethodEnum.getInventorySummaries, "getInventorySummaries", params, null, query, null);
			res.addAll(convertList(node.path("payload").path("inventorySummaries"), SpApiInventorySummary.class));
			// The next token sits under pagination rather than payload, and is added to the same
			// query.
			String nextToken = node.path("pagination").path("nextToken").asText("");
			if (StringUtils.isBlank(nextToken)) {
				return res;
			}
			query.put("nextToken", nextToken);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Listings, sellers, product types
	// ---------------------------------------------------------------------------------------

	private JSONObject listingPath(RequestParameters params) {
		JSONObject res = pathParam("sellerId", params.getSellerId());
		// The SKU is percent-encoded because it goes into the path.
		res.put("sku", encodePath(params.getSValue()));
		return res;
	}

	private JSONObject listingQuery(RequestParameters params) {
		JSONObject res = new JSONObject();
		// Marketplace ids are joined with commas, so [A, B] gives A,B.
		res.put("marketplaceIds", String.join(",", params.getMarketplaceIds()));
		return res;
	}

	public SpApiListingItem getListing(RequestParameters params) throws RestException {
		JSONObject query = listingQuery(params);
		// Requests the summaries and issues data sets of the listing.
		query.put("includedData", "summaries,issues");
		return convert(callApi(SpApiMethodEnum.getListingItem, "getListingItem", params, listingPath(params), query, null), SpApiListingItem.class);
	}

	public ListingsItemSubmissionResponse putListing(RequestParameters params, ListingsItemSubmissionRequest payload) throws RestException {
		return convert(callApi(SpApiMethodEnum.putListingsItem, "putListingsItem", params, listingPath(params), listingQuery(params), payload),
				ListingsItemSubmissionResponse.class);
	}

	public ListingsItemSubmissionResponse deleteListing(RequestParameters params) throws RestException {
		return convert(callApi(SpApiMethodEnum.deleteListingsItem, "deleteListingsItem", params, listingPath(params), listingQuery(params), null),
				ListingsItemSubmissionResponse.class);
	}

	public ListingsItemSubmissionResponse patchListing(RequestParameters params, ListingsItemSubmissionRequest payload) throws RestException {
		return convert(callApi(SpApiMethodEnum.patchListingsItem, "patchListingsItem", params, listingPath(params), listingQuery(params), payload),
				ListingsItemSubmissionResponse.class);
	}

	public ObjectNode getMarketplaceParticipations(RequestParameters params) throws RestException {
		return (ObjectNode) callApi(SpApiMethodEnum.getMarketplaceParticipations, "getMarketplaceParticipations", params, null, null, null);
	}

	/**
	 * Definition of the product type named in params.sValue, for the listing requirements.
	 */
	public ObjectNode getDefinitionsProductType(String sellerId, List<String> marketplaceIds, RequestParameters params) throws RestException {
		JSONObject query = new JSONObject();
		query.put("sellerId", sellerId);
		query.put("marketplaceIds", String.join(",", marketplaceIds));
		// Requirements are limited to LISTING_OFFER_ONLY.
		query.put("requirements", "LISTING_OFFER_ONLY");
		return (ObjectNode) callApi(SpApiMethodEnum.getDefinitionsProductType, "getDefinitionsProductType", params,
				pathParam("productType", params.getSValue()), query, null);
	}

	// ---------------------------------------------------------------------------------------
	// Notifications, application
	// ---------------------------------------------------------------------------------------

	public CreateDestinationResponse createDestination(RequestParameters params, CreateDestinationRequest payload) throws RestException {
		// Notification destinations and subscriptions use a grantless token of the notifications
		// scope instead of the seller's token.
		return convert(callGrantless(SpApiMethodEnum.createDestination, "createDestination", params,
				SpApiLWAAuthorizationScopeEnum.SCOPE_NOTIFICATIONS_API, null, payload), CreateDestinationResponse.class);
	}

	/**
	 * Subscribes to the notification type in params.sValue.
	 */
	public CreateSubscriptionResponse createSubscription(RequestParameters params, CreateSubscriptionRequest payload) throws RestException {
		return convert(callGrantless(SpApiMethodEnum.createSubscription, "createSubscription", params,
				SpApiLWAAuthorizationScopeEnum.SCOPE_NOTIFICATIONS_API, pathParam("notificationType", params.getSValue()), payload),
				CreateSubscriptionResponse.class);
	}

	/**
	 * Asks Amazon for a new client secret; it arrives later as an APPLICATION_OAUTH_CLIENT_NEW_SECRET
	 * notification.
	 */
	public Boolean rotateApplicationClientSecret(RequestParameters params) throws RestException {
		// Grantless call with the client secret rotation scope; the response body is ignored.
		callGrantless(SpApiMethodEnum.rotateApplicationClientSecret, "rotateApplicationClientSecret", params,
				SpApiLWAAuthorizationScopeEnum.CLIENT_SECRET_ROTATION, null, null);
		return Boolean.TRUE;
	}

	/**
	 * Calls the SQS JSON protocol action on the queue, signed with the configured IAM keys.
	 */
	private JsonNode callSqs(String action, Object payload) {
		// SQS calls need the IAM keys and, unlike SP-API calls, have no unsigned fallback.
		if (!isAwsConfigured()) {
			throw new RestException(action, context, "AWS credentials for SQS are not configured");
		}
		final AWSCredentials iam = new BasicAWSCredentials(System.getProperty("amazon.spapi.aws_access_key_id"),
				System.getProperty("amazon.spapi.aws_secret_access_key"));
		return call(() -> {
			// POST to the root of the channel's SQS server. The action is named in X-Amz-Target,
			// for example AmazonSQS.ReceiveMessage, and the payload is sent as JSON 1.0.
			AmzRestRequest request = new AmzRestRequest(context, action, HttpMethod.POST, "/", null, channel.getAwsSQSServer());
			request.setPayload(payload);
			request.setHeaders(new ArrayList<>(Arrays.asList(new BasicHeader(HttpHeaders.CONTENT_TYPE, "application/x-amz-json-1.0"),
					new BasicHeader("X-Amz-Target", "AmazonSQS." + action))));
			request.setResponseConsumer(responseConsumer);
			request.setThrottlingConsumer(throttlingConsumer);
			request.setErrorsConsumer(errorsConsumer);
			request.setSuccessConsumer(jsonConsumer());
			// Signed with the IAM keys directly, not with the STS role credentials.
			sign(request, iam, RequestServiceNameEnum.SQS, channel.getAwsRegion());
			return request;
		}, null, action);
	}

	public List<SQSMessage> getSQSQueueMessages(AWSQueueEnum queue) throws RestException {
		ReceiveSQSMessageRequest request = new ReceiveSQSMessageRequest();
		// The queue URL is the channel's SQS server plus the queue's end point.
		request.setQueueUrl(channel.getAwsSQSServer() + queue.buildEndPoint());
		// Up to 10 messages per call, waiting up to 5 seconds for messages to arrive, with all
		// system attributes requested.
		request.setMaxNumberOfMessages(10);
		request.setWaitTimeSeconds(5);
		request.setMessageSystemAttributeNames(Arrays.asList(MessageSystemAttributeNamesEnum.All));
		ReceiveSQSMessageResponse res = convert(callSqs("ReceiveMessage", request), ReceiveSQSMessageResponse.class);
		// No response or no messages gives an empty list.
		return res != null && res.getMessages() != null ? res.getMessages() : new ArrayList<>();
	}

	public void removeSQSQueueMessage(AWSQueueEnum queue, String receiptHandle) throws RestException {
		DeleteSQSMessageRequest request = new DeleteSQSMessageRequest();
		request.setQueueUrl(channel.getAwsSQSServer() + queue.buildEndPoint());
		// The receipt handle comes from a received message, so deletion follows
		// getSQSQueueMessages.
		request.setReceiptHandle(receiptHandle);
		callSqs("DeleteMessage", request);
	}
}

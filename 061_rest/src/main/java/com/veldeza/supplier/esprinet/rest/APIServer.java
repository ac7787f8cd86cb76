/*
 * Base REST client for the Esprinet calls. Every call goes through execute, which attaches four
 * consumers to an EsprinetRestRequest and then runs RestProvider.executeCall. The response
 * consumer accepts status 200, 201, 202 or 204; the success consumer maps the body with Jackson
 * into the response class. The errors consumer builds a message from the ApiResult details and
 * always throws RestException, and the throttling consumer returns how long to wait from the
 * X-RateLimit-Reset header. Subclasses supply getContext, which labels every error, and share the
 * token cache.
 */
package com.veldeza.supplier.esprinet.rest;

import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.utils.GenericCacheWithExpiration;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;
import com.veldeza.supplier.zeliatech.rest.ApiHttpError;
import com.veldeza.supplier.zeliatech.rest.ApiResult;
import com.veldeza.supplier.zeliatech.rest.ApiResultDetail;
import com.veldeza.supplier.zeliatech.rest.AuthToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of the Esprinet EWS and EWC clients: token cache, response consumers and the calls
 * shared by both.
 */
public abstract class APIServer extends RestProvider implements IAPIServer {
	private static final Logger logger = LoggerFactory.getLogger(APIServer.class);

	// waiting time (ms) when X-RateLimit-Reset is missing or already past
	private final Long throttlingWaitingTime = 60000L;

	// keyed by TokenTypeEnum name
	protected final GenericCacheWithExpiration<AuthToken> cachedTokens = new GenericCacheWithExpiration<AuthToken>();

	/**
	 * Label used in error messages and in every RestException built here.
	 */
	protected abstract String getContext();

	public APIServer(String uri) {
		super(uri);
	}

	/**
	 * Reads the whole body as text with the platform default charset, since InputStreamReader is
	 * given none, then maps it with the inherited ObjectMapper om; an IOException is rethrown
	 * unchecked.
	 */
	protected <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz) {
		return (response) -> {
			// try-with-resources closes the entity stream even when reading or parsing fails.
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, clazz);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
	}

	/**
	 * Any other status, such as 400 or 429, gives false.
	 */
	protected RestRequest.ResponseConsumer responseConsumer = (request, response) ->
		Arrays.asList(200, 201, 202, 204).contains(response.getStatusLine().getStatusCode());

	// waits until the time given by X-RateLimit-Reset (UTC), or the default waiting time
	protected RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {
		// Starts at 0, so a missing or unparsable header falls through to the default below.
		long waitingTime = 0;
		Header header = response.getFirstHeader("X-RateLimit-Reset");
		if (header != null && StringUtils.isNotBlank(header.getValue())) {
			try {
				// A new SimpleDateFormat is made per call, so no instance of this non thread-safe
				// class is shared; the Z in the pattern is a literal, hence the explicit UTC zone.
				SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
				// A reset 30 seconds ahead gives about 30000 ms; a reset already past gives a
				// negative value.
				waitingTime = sdfUTC.parse(header.getValue()).getTime() - new Date().getTime();
			} catch (Exception ex) {
				// Parse errors are only logged, leaving waitingTime at 0.
				logger.error("error converting Esprinet response headers", ex);
			}
		}
		// Zero or negative covers a missing, bad or past header; all fall back to 60000 ms.
		if (waitingTime <= 0)
			waitingTime = throttlingWaitingTime;
		return waitingTime;
	};

	// one "[SUPPLIER_ERROR_ESPRINET_<code>] message" line per detail, then transaction ids and date
	private Function<ApiResult, String> buildErrorMessage = (result) -> {
		// A null result gives the fixed text Unknown error rather than an empty message.
		if (result == null)
			return "Unknown error";
		String res = "";
		if (CollectionUtils.isNotEmpty(result.getResultDetails())) {
			List<String> errors = new ArrayList<>();
			// A detail with code 12 and message X becomes the line [SUPPLIER_ERROR_ESPRINET_12] X.
			for (ApiResultDetail detail : result.getResultDetails())
				errors.add("[SUPPLIER_ERROR_ESPRINET_" + detail.getResultCode() + "] " + detail.getResultMessage());
			// Detail lines are joined with newlines and followed by a blank line before the
			// transaction data.
			res = res + String.join("\n", errors) + "\n\n";
		}
		// Each of the three trailing lines is added only when its value is present, so a result
		// with nothing set gives an empty string.
		res = res + (StringUtils.isNotBlank(result.getZeliatechTransactionId()) ? "TransactionId: " + result.getZeliatechTransactionId() + "\n" : "");
		res = res + (StringUtils.isNotBlank(result.getConsumerTransactionId()) ? "ConsumerTransactionId: " + result.getConsumerTransactionId() + "\n" : "");
		res = res + (result.getBeginDate() != null ? "Date: " + result.getBeginDate().toString() + "\n" : "");
		return res;
	};

	/**
	 * Adapts buildErrorMessage to the SrHttpError formatter type by passing on the ApiResult that
	 * ApiHttpError holds.
	 */
	private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = (httpError -> buildErrorMessage.apply(httpError.getResult()));

	protected RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
		ApiHttpError httpError = new ApiHttpError(request, response);
		String responseError = formatErrorsCustom.apply(httpError);
		String msg = getContext() + " " + request.getURI().getPath() + " request failed:\n";
		// A blank formatted text is skipped, leaving only the context, path and HTTP error dump.
		if (StringUtils.isNotBlank(responseError))
			msg = msg + responseError + "\n";
		msg = msg + httpError.printAsHttpErrorMessage();
		// The consumer always throws, so it never returns.
		throw new RestException(getContext(), getContext(), msg, httpError);
	};

	/**
	 * A RestException passes through unchanged; any other exception is wrapped in a RestException
	 * labelled with getMethodName(1) and the context.
	 */
	private <T> T execute(EsprinetRestRequest request, RestRequest.SuccessConsumer<T> successConsumer) throws RestException {
		try {
			// The consumers are set on the request on every call, so any set earlier are replaced
			// before executeCall runs.
			request.setSuccessConsumer(successConsumer);
			request.setThrottlingConsumer(throttlingConsumer);
			request.setResponseConsumer(responseConsumer);
			request.setErrorsConsumer(errorsConsumer);
			return executeCall(request);
		}
		catch (RestException re) { throw re; }
		catch (Exception e) { throw new RestException(getMethodName(1), getContext(), e.getLocalizedMessage(), e); }
	}

	// a successful status is not enough: the body must also carry the order id
	protected SubmitOrderResponse submitOrder(EsprinetRestRequest request) throws RestException {
		// Wraps the generic consumer: a reply that parses but has a blank esprinetOrderId becomes
		// a RestException carrying the operation result messages.
		RestRequest.SuccessConsumer<SubmitOrderResponse> successConsumer = (response) -> {
			SubmitOrderResponse res = createSuccessConsumer(SubmitOrderResponse.class).apply(response);
			// isBlank treats a null, empty or whitespace-only id alike.
			if (StringUtils.isBlank(res.getEsprinetOrderId()))
				throw new RestException("submitOrder", getContext(), buildErrorMessage.apply(res.getOperationResult()));
			return res;
		};
		return execute(request, successConsumer);
	}

	protected GetOrderResponse getOrder(EsprinetRestRequest request) throws RestException {
		return execute(request, createSuccessConsumer(GetOrderResponse.class));
	}

	protected GetDeliveryNoteResponse getDeliveryNote(EsprinetRestRequest request) throws RestException {
		return execute(request, createSuccessConsumer(GetDeliveryNoteResponse.class));
	}

	protected GetFreightForwadersResponse getFreightForwaders(EsprinetRestRequest request) throws RestException {
		return execute(request, createSuccessConsumer(GetFreightForwadersResponse.class));
	}

	@Override
	public void putCachedToken(String tokenKey, AuthToken authToken, Date expires) {
		cachedTokens.put(tokenKey, authToken, expires);
	}

	@Override
	public AuthToken peekCachedToken(TokenTypeEnum type) {
		// Returns what the cache holds for the enum's string form.
		return cachedTokens.peek(type.toString());
	}
}

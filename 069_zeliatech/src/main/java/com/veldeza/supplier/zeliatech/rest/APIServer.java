/*
 * Base for the supplier REST clients, built on the shared RestProvider. Each operation method
 * attaches four callbacks to its request before executeCall runs it: one decoding a success body,
 * one deciding which status codes count as success, one computing the wait after throttling, and
 * one turning failures into a RestException. The failure message is built from the operationResult
 * parsed out of the error body. Subclasses supply a context label, and tokens are kept in an
 * expiring cache shared by all calls on an instance.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.utils.GenericCacheItem;
import com.veldeza.common.utils.GenericCacheWithExpiration;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class APIServer extends RestProvider implements IAPIServer {
    private static final Logger logger = LoggerFactory.getLogger(APIServer.class);

    /**
     * Fallback wait of 60000 ms, one minute, when no usable reset time is given.
     */
    private final Long throttlingWaitingTime = 60000L;

    /**
     * Entries are keyed by string, and peekCachedToken looks up the token type name, so tokens
     * must be stored under "dealer" or "application" to be found.
     */
    protected final GenericCacheWithExpiration<AuthToken> cachedTokens = new GenericCacheWithExpiration<AuthToken>();

    /**
     * Label put at the start of error messages and passed into every RestException.
     */
    protected abstract String getContext();

    /**
     * Reads the whole response body into a string and lets Jackson map it to the given class; an
     * IOException is wrapped in a RuntimeException because the lambda cannot throw it.
     */
    protected <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz){
        return (response) -> {
            try {
                try( InputStream is = response.getEntity().getContent()) {
                    String resultAsString = CharStreams.toString(new InputStreamReader(is));
                    return om.readValue(resultAsString, clazz);
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };
    }

    public APIServer(String uri) {
        super(uri);
    }

    /**
     * Only 200, 201, 202 and 204 count as success, so a 206 or 302 answer returns false.
     */
    protected RestRequest.ResponseConsumer responseConsumer = (request, response) -> {
        try {
            return Arrays.asList(200, 201, 202, 204).contains(response.getStatusLine().getStatusCode());
        }
        catch (Exception e) { throw new RuntimeException(e); }
    };

    // waits until the time given by X-RateLimit-Reset, or the default waiting time if missing or already past
    protected RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {
        long waitingTime = 0;
        try {
            Header header = response.getFirstHeader("X-RateLimit-Reset");
            if(header != null && StringUtils.isNotBlank(header.getValue())) {
                try {
                    // A fresh formatter on each call, because SimpleDateFormat keeps mutable parse
                    // state and must not be shared between threads.
                    SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // If the reset moment lies 45 seconds ahead, waitingTime becomes 45000 ms; a
                    // parse failure leaves it at 0.
                    waitingTime = sdfUTC.parse(header.getValue()).getTime() - new Date().getTime();
                } catch (Exception ex) {
                    logger.error("error converting Zeliatech response headers", ex);
                }
            }
            // Covers a missing header, an unparsable value and a reset time already in the past,
            // which gives a negative difference.
            if(waitingTime <= 0)
                waitingTime = throttlingWaitingTime;
        } catch (Exception e) {
            logger.error("error reading Zeliatech response headers", e);
        }
        // If the header lookup itself throws, the fallback above is skipped and 0 is returned.
        return waitingTime;
    };

    /**
     * A detail with code 12 and message "bad sku" becomes "[SUPPLIER_ERROR_ZELIATECH_12] bad sku";
     * details are joined by newlines and followed by a blank line. Transaction ids and begin date
     * follow, each only when present. A null result gives "Unknown error", and a result with
     * nothing set gives an empty string.
     */
    private Function<ApiResult, String> buildErrorMessage = (result) -> {
        String res = "";
        if(result != null) {
            if (CollectionUtils.isNotEmpty(result.getResultDetails())) {
                List<ApiResultDetail> details = result.getResultDetails();
                List<String> errors = new ArrayList<>();
                for (ApiResultDetail detail : details) {
                    String msg = "[SUPPLIER_ERROR_ZELIATECH_" + detail.getResultCode() + "] ";
                    msg += detail.getResultMessage();
                    errors.add(msg);
                }
                res = res + String.join("\n", errors) + "\n\n";
            }
            res = res + (StringUtils.isNotBlank(result.getZeliatechTransactionId()) ? "ZeliatechTransactionId: " + result.getZeliatechTransactionId() + "\n" : "");
            res = res + (StringUtils.isNotBlank(result.getConsumerTransactionId()) ? "ConsumerTransactionId: " + result.getConsumerTransactionId() + "\n" : "");
            res = res + (result.getBeginDate() != null ? "Date: " + result.getBeginDate().toString() + "\n" : "");
        }
        else {
            res = "Unknown error";
        }
        return res;
    };

    /**
     * Adapts the message builder to the shared error formatter; the result is null when the error
     * body had no readable operationResult.
     */
    private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = (httpError -> {
        return buildErrorMessage.apply(httpError.getResult());
    });

    /**
     * Always throws. The message holds the context and request path, then the parsed supplier
     * details when not blank, then the generic HTTP error text.
     */
    protected RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
        ApiHttpError httpError = new ApiHttpError(request, response);
        String responseError = formatErrorsCustom.apply(httpError);
        String msg = getContext() + " " + request.getURI().getPath() + " request failed:\n";
        if(StringUtils.isNotBlank(responseError))
            msg = msg + responseError + "\n";
        msg = msg + httpError.printAsHttpErrorMessage();
        throw new RestException(getContext(), getContext(), msg, httpError);
    };

    /**
     * Uses its own success consumer because a 2xx answer can still describe a failed submission.
     */
    protected SubmitOrderResponse submitOrder(ZeliatechRestRequest request) throws RestException {
        RestRequest.SuccessConsumer<SubmitOrderResponse> successConsumer = (response) -> {
            try {
                try( InputStream is = response.getEntity().getContent()) {
                    String resultAsString = CharStreams.toString(new InputStreamReader(is));
                    SubmitOrderResponse res = om.readValue(resultAsString, SubmitOrderResponse.class);
                    // a response without an order id is treated as a failed submission
                    if (StringUtils.isBlank(res.getZeliatechOrderId())) {
                        // The operationResult of the response supplies the error lines, ids and
                        // date for the thrown message.
                        String error = buildErrorMessage.apply(res.getOperationResult());
                        throw new RestException("submitOrder", getContext(), error);
                    }
                    return res;
                }
            } catch (IOException ioe) { throw new RuntimeException(ioe); }
        };
        try {
            // The callbacks travel with the request, so executeCall applies these per operation;
            // executeCall returns a plain object, hence the cast.
            request.setSuccessConsumer(successConsumer);
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);
            return (SubmitOrderResponse) executeCall(request);
        }
        catch (RestException re){ throw re; }
        catch(Exception e) { throw new RestException(getMethodName(0), getContext(), e.getLocalizedMessage(), e); }
    }

    /**
     * Same flow as submitOrder but with the generic decoder, so a success body is returned without
     * any content check.
     */
    protected GetOrderResponse getOrder(ZeliatechRestRequest request) throws RestException {
        try {
            request.setSuccessConsumer(createSuccessConsumer(GetOrderResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);
            return (GetOrderResponse) executeCall(request);
        }
        catch (RestException re){ throw re; }
        catch(Exception e) { throw new RestException(getMethodName(0), getContext(), e.getLocalizedMessage(), e); }
    }

    /**
     * Same flow with the generic decoder for delivery notes.
     */
    protected GetDeliveryNoteResponse getDeliveryNote(ZeliatechRestRequest request) throws RestException {
        try {
            request.setSuccessConsumer(createSuccessConsumer(GetDeliveryNoteResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);
            return (GetDeliveryNoteResponse) executeCall(request);
        }
        catch (RestException re){ throw re; }
        catch(Exception e) { throw new RestException(getMethodName(0), getContext(), e.getLocalizedMessage(), e); }
    }

    /**
     * Same flow with the generic decoder for the shipper list.
     */
    protected GetFreightForwadersResponse getFreightForwaders(ZeliatechRestRequest request) throws RestException {
        try {
            request.setSuccessConsumer(createSuccessConsumer(GetFreightForwadersResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);
            return (GetFreightForwadersResponse) executeCall(request);
        }
        catch (RestException re){ throw re; }
        catch(Exception e) { throw new RestException(getMethodName(0), getContext(), e.getLocalizedMessage(), e); }
    }

    /**
     * Pairs the consumer transaction id of the request with the supplier transaction id taken from
     * the response. The response object must be a ZeliatechResponse with a non-null
     * operationResult, or the cast or the id lookup fails.
     */
    protected <T> ApiResponse<T> buildResponse(ZeliatechRestRequest request, T responseObj){
        RestUtils.replaceParamsPlaceholder(request.getEndPoint(), request.getPathParams());
        return new ApiResponse(request.getConsumerTransactionId(), ((ZeliatechResponse)responseObj).getOperationResult().getZeliatechTransactionId(), responseObj);
    }

    /**
     * For callers without a request: the request id is left as an empty string.
     */
    protected <T> ApiResponse<T> buildResponse(String responseId, T responseObj){
        return new ApiResponse(responseId, responseObj);
    }

    public Map<Object, GenericCacheItem<AuthToken>> getCachedTokens() {
        return cachedTokens.clone();
    }

    @Override
    public void putCachedToken(String tokenKey, AuthToken authToken, Date expires) {
        cachedTokens.put(tokenKey, authToken, expires);
    }

    /**
     * Looks up by the token type name, "dealer" or "application".
     */
    @Override
    public AuthToken peekCachedToken(TokenTypeEnum type) {
        return cachedTokens.peek(type.toString());
    }
}

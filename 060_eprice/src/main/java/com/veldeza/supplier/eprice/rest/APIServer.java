/*
 * Client for a supplier's order REST service. It builds requests to create and fetch orders, sends
 * them through the inherited RestProvider machinery, and turns JSON replies into typed objects or
 * RestExceptions. Each public call goes through buildRequest, which attaches headers, query, path
 * and body data, and the shared error and throttling consumers. A success consumer for the reply
 * type is set before callService runs the request. The base URL chosen in the constructor also
 * decides which key is sent, because buildRequestHeaders compares it with the test URL.
 */
package com.veldeza.supplier.eprice.rest;

import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.supplier.eprice.enums.ApiMethodEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

public class APIServer extends RestProvider {

  private static final String wsVersion                   = "v1";
  private static final String wsUri_test                  = "https://api-f.pre.eprice.it/api/" + wsVersion;
  private static final String wsUri                       = "https://api-f.eprice.it/api/" + wsVersion;

  private static final String apiKey                      = "YOUR_API_KEY";
  private static final String apiKey_test                 = "YOUR_TEST_API_KEY";

  private final String context                            = "Eprice api";
  /**
   * Cap on the total throttling wait in callServiceWithRetry: 60*60*1000 = 3,600,000 ms, one hour,
   * before it gives up with a timeout.
   */
  private final Long maxThrottlingWaitingTime             = 60*60*1000L;
  /**
   * Tells the request layer to wait a fixed 1000 ms when throttled, whatever the request or
   * response.
   */
  private RestRequest.ThrottlingConsumer throttlingConsumer = (req, res) -> 1000L;
  /**
   * Joins the parsed error parts one per line: trace id, title, result messages, then each field
   * error as key [a,b]. Blank or empty parts are skipped, so an error with nothing parsed yields
   * an empty string. Example: errors {qty:[required,positive]} adds the line "qty
   * [required,positive]".
   */
  private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = httpError -> {
    List<String> res = new ArrayList<>();

    String value = httpError.getTraceId();
    if (StringUtils.isNotBlank(value)) { res.add("TraceId: " + value); }

    value = httpError.getTitle();
    if (StringUtils.isNotBlank(value)) { res.add(value); }

    List<String> values = httpError.getResultMessage();
    if (!CollectionUtils.isEmpty(values)) { res.addAll(values); }

    if (MapUtils.isNotEmpty(httpError.getErrors())) {
      for (Map.Entry<String, List<String>> e : httpError.getErrors().entrySet()) {
        res.add("%s [%s]".formatted(e.getKey(), String.join(",", e.getValue())));
      }
    }

    return String.join(System.lineSeparator(), res);
  };

  /**
   * Reads the whole body as text and maps it to clazz with the inherited object mapper. The stream
   * is closed after reading, and IO failures are rethrown unchecked to fit the consumer signature.
   */
  private <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz) {
    return (HttpResponse response) -> {
      try {
        try (InputStream is = response.getEntity().getContent()) {
          String resultAsString = CharStreams.toString(new InputStreamReader(is));
          return om.readValue(resultAsString, clazz);
        }
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    };
  }

  /**
   * Builds the message from the context and request path, then the formatted error parts plus a
   * blank line when there are any, then the generic HTTP error text. It always throws, so an error
   * response never yields a value.
   */
  protected RestRequest.ErrorsConsumer errorsConsumer = (HttpUriRequest request, HttpResponse response) -> {
    ApiHttpError httpError = new ApiHttpError(request, response);
    // first line of error is mostly like API specific error
    String responseError = formatErrorsCustom.apply(httpError);
    String msg = context + " " + request.getURI().getPath() + " request failed:" + System.lineSeparator();
    if (StringUtils.isNotBlank(responseError)) {
      msg += responseError + System.lineSeparator() + System.lineSeparator();
    }
    msg += httpError.printAsHttpErrorMessage();
    throw new RestException(context, context, msg, httpError);
  };

  public APIServer() {
    super(wsUri);
  }

  /**
   * Only an explicit TRUE selects the test host; null or false use production.
   */
  public APIServer(Boolean debug) {
    super(Boolean.TRUE.equals(debug) ? wsUri_test : wsUri);
  }

  /**
   * With any URL other than the test one, buildRequestHeaders sends the production key.
   */
  public APIServer(String uri) {
    super(uri);
  }


  /**
   * Retries until a call succeeds or the summed waits reach the cap, and headers are rebuilt on
   * each attempt. A ThrottlingException's wait goes to manageThrottling and is added to the total
   * at the next loop start. With 1000 ms waits that gives about 3600 attempts before the timeout
   * RestException. Other exceptions propagate at once.
   */
  protected <T> T callServiceWithRetry(RequestParameters params, EpriceRestRequest request) throws Exception {
    Long waitingTime = 0L;
    Long lastPartial = 0L;

    while (waitingTime < maxThrottlingWaitingTime) {
      // if this isn't the first one... update waiting time!
      waitingTime += lastPartial;

      try {
        List<Header> headers = buildRequestHeaders(request.getMethod(), params);
        request.setHeaders(headers);
        return super.executeCall(request);
      } catch (ThrottlingException te) {
        if (waitingTime < maxThrottlingWaitingTime) {
          lastPartial = te.getMilliSecondsToWait();
          manageThrottling(request, te.getMilliSecondsToWait());
        }
      }
    }
    throw new RestException(RestException.CODE.TIMEOUT, request.getContext(), request.getEndPoint() + " throttling max retry reached (waited " + (waitingTime / 1000) + " sec. without response)");
  }

  /**
   * The HTTP verb and endpoint come from the enum, and the request name from the calling method
   * via getMethodName(1). A JSONObject query is used as is; any other object is serialized with
   * the mapper and reparsed, so its JSON field names become query keys.
   */
  private EpriceRestRequest buildRequest(ApiMethodEnum method, String host, RequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
    EpriceRestRequest request = new EpriceRestRequest(context, getMethodName(1), method, host);

    List<Header> headers = buildRequestHeaders(method, params);
    request.setHeaders(headers);

    if (queryParams != null) {
      if (queryParams instanceof JSONObject) {
        request.setQueryParams((JSONObject) queryParams);
      } else {
        request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
      }
    }
    if (payload != null) request.setPayload(payload);
    if (pathParams != null) request.setPathParams(pathParams);
    request.setErrorsConsumer(errorsConsumer);
    request.setThrottlingConsumer(throttlingConsumer);

    return request;
  }

  private List<Header> buildRequestHeaders(ApiMethodEnum method, RequestParameters params) {
    List<Header> headers = new ArrayList<>();
    // The test key is chosen only when the base URL equals the test URL exactly.
    headers.add(new BasicHeader("x-api-key", wsUri_test.equals(urlApiServer) ? apiKey_test : apiKey));
    headers.add(new BasicHeader("Content-Type", "application/json"));
    return headers;
  }

  /**
   * Wraps the deserialized body in the module's own ApiResponse holder.
   */
  private <T> ApiResponse<T> buildResponse(EpriceRestRequest request, T responseObj) {
    // the endpoint could have placeholder replaced with params values, to get current value we need to replace values again!
    RestUtils.replaceParamsPlaceholder(request.getEndPoint(), request.getPathParams());
    // we've our own response type
    return new ApiResponse<T>(responseObj);
  }

  /**
   * Sends the order as the JSON body and reads the reply as CreateOrderResponse. RestExceptions,
   * including those thrown by the errors consumer, pass through unchanged.
   */
  public ApiResponse<CreateOrderResponse> createOrder(RequestParameters params, EpriceOrder payload) throws RestException {
    try {
      EpriceRestRequest request = buildRequest(ApiMethodEnum.createOrder, urlApiServer, params, null, null, payload);
      request.setSuccessConsumer(createSuccessConsumer(CreateOrderResponse.class));
      CreateOrderResponse res = super.callService(request);
      return buildResponse(request, res);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
    }
  }

  public ApiResponse<GetOrderResponse> getOrder(RequestParameters params) throws RestException {
    try {
      // Fills the order_ref and customer_id placeholders in the endpoint from the params' string
      // value and customer id.
      JSONObject pathParams = new JSONObject();
      pathParams.put("order_ref", params.getSValue());
      pathParams.put("customer_id", params.getCustomerId());
      JSONObject queryParams = null;
      // Only a TRUE boolean value adds useCustomerOrderRef=true; otherwise no query string is
      // sent.
      if (Boolean.TRUE.equals(params.getBValue())) {
        queryParams = new JSONObject();
        queryParams.put("useCustomerOrderRef", true);
      }

      EpriceRestRequest request = buildRequest(ApiMethodEnum.getOrder, urlApiServer, params, pathParams, queryParams, null);
      request.setSuccessConsumer(createSuccessConsumer(GetOrderResponse.class));
      GetOrderResponse res = super.callService(request);
      return buildResponse(request, res);
    } catch (RestException re) {
      throw re;
    } catch (Exception e) {
      throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
    }
  }

}

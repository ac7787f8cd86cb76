/*
 * Client for the supplier's order API, built on the shared RestProvider: it submits orders and
 * fetches an order's document status and dispatch notice. Each public call puts the API key into
 * the query parameters and, for lookups, the order id into the path parameters. buildRequest then
 * wraps these in a JacobRestRequest with JSON headers and the shared consumers, and executeCall
 * runs it. responseConsumer decides success from the status code, a success consumer turns the
 * body or the Location header into the result, and errorsConsumer turns failures into a
 * RestException; any other exception is wrapped in one.
 */
package com.veldeza.supplier.jacob.rest;

import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.jacob.enums.ApiMethodEnum;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIServer extends RestProvider {

    private static final Logger logger = LoggerFactory.getLogger(APIServer.class);

    private final Long throttlingWaitingTime = 60 * 1000L;
    private static final String wsVersion = "1.0";
    /**
     * Default base URI for the no-argument constructor; its version segment comes from wsVersion.
     */
    private static final String wsUri = "https://api.jacob.services/" + wsVersion + "/joe";
    private final String applicationName = "VeldeZa/" + wsVersion;
    /**
     * Label used as the context in every RestException and at the start of error messages;
     * getContext returns it.
     */
    private final String context = "Jacob api";

    /**
     * Returns true only for status 200 or 201; every other status, 204 included, yields false.
     */
    protected RestRequest.ResponseConsumer responseConsumer = (request, response) -> {
        try {
            return Arrays.asList(200, 201).contains(response.getStatusLine().getStatusCode());

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    };
    /**
     * Always returns 1000L, whatever the request or response.
     */
    protected RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> 1000L;

    /**
     * Adds a readable line for the two statuses that have a specific meaning here: 204 when the
     * document is not ready, and 409 for a duplicate order id. Any other code yields an empty
     * string, which errorsConsumer leaves out.
     */
    private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = (error) -> {
        String res = "";
        switch (error.getResponseCode()) {
            case 204: res = "[SUPPLIER_ERROR_JACOB_NO_CONTENT] The requested document is not available"; break;
            case 409: res = "[SUPPLIER_ERROR_JACOB_CONFLICT] An order with the specified order ID already exists"; break;
        }
        return res;
    };

    /**
     * Builds the message from the context and request path, then the custom line if there is one,
     * then the generic HTTP error text; for a 409 the conflict line comes before the generic text.
     * It always throws, so it never returns.
     */
    protected RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
        ApiHttpError httpError = new ApiHttpError(request, response);
        String responseError = formatErrorsCustom.apply(httpError);
        String msg = getContext() + " " + request.getURI().getPath() + " request failed:\n";
        if (StringUtils.isNotBlank(responseError))
            msg += responseError + "\n";
        msg += httpError.printAsHttpErrorMessage();
        throw new RestException(getContext(), getContext(), msg, httpError);
    };

    /**
     * Reads the whole body as text and maps it into clazz with the inherited om mapper.
     * try-with-resources closes the stream, and read or mapping failures, which are IOExceptions,
     * are rethrown as RuntimeException.
     */
    protected <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz) {
        return response -> {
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
     * Lets callers point the client at another base URI.
     */
    public APIServer(final String uri) {
        super(uri);
    }

    public APIServer() {
        this(wsUri);
    }

    /**
     * Posts the order and returns the Location header value, or an empty string when that header
     * is absent or blank.
     */
    public String submitOrder(RequestParameters params, JacobOrder payload) throws RestException {

        // The created order's reference is returned in the Location header
        RestRequest.SuccessConsumer<String> successConsumer = (response -> {
            try {
                String location = "";
                Header header = response.getFirstHeader("Location");
                if (header != null && StringUtils.isNotBlank(header.getValue()))
                    location = header.getValue();
                return location;
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        });

        try {

            JSONObject queryParams = new JSONObject();
            queryParams.put("apikey", params.getApiKey());

            JacobRestRequest request = buildRequest(
                    ApiMethodEnum.createOrder,
                    urlApiServer,
                    params,
                    null,
                    queryParams,
                    payload);

            // Set after buildRequest, which sets only the throttling, response and errors
            // consumers.
            request.setSuccessConsumer(successConsumer);
            // The cast holds because the success consumer set above returns a String.
            return (String) this.executeCall(request);

        } catch (RestException re) {
            // A RestException from the consumers passes through unchanged so its HTTP details are
            // kept; anything else is wrapped below.
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), getContext(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fetches an order's document status: params.getSValue() fills the {orderId} placeholder and
     * the body is mapped to GetDocumentStatusResponse.
     */
    public GetDocumentStatusResponse getDocumentStatus(RequestParameters params) throws RestException {
        try {

            JSONObject queryParams = new JSONObject();
            queryParams.put("apikey", params.getApiKey());

            JSONObject pathParams = new JSONObject();
            pathParams.put("orderId", params.getSValue());

            JacobRestRequest request = buildRequest(
                    ApiMethodEnum.getDocumentStatus,
                    urlApiServer,
                    params,
                    pathParams,
                    queryParams,
                    null
            );

            request.setSuccessConsumer(createSuccessConsumer(GetDocumentStatusResponse.class));
            return (GetDocumentStatusResponse) this.executeCall(request);

        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), this.context, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same flow as getDocumentStatus, against the dispatch endpoint, with the body mapped to
     * GetOrderDispatchResponse.
     */
    public GetOrderDispatchResponse getOrderDispatch(RequestParameters params) throws RestException {

        try {

            JSONObject queryParams = new JSONObject();
            queryParams.put("apikey", params.getApiKey());

            JSONObject pathParams = new JSONObject();
            pathParams.put("orderId", params.getSValue());

            JacobRestRequest request = buildRequest(
                    ApiMethodEnum.getDispatch,
                    urlApiServer,
                    params,
                    pathParams,
                    queryParams,
                    null);

            request.setSuccessConsumer(createSuccessConsumer(GetOrderDispatchResponse.class));
            return (GetOrderDispatchResponse) this.executeCall(request);

        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), this.context, e.getLocalizedMessage(), e);
        }

    }

    /**
     * Wraps a result in ApiResponse; only responseObj goes into it.
     */
    protected <T> ApiResponse<T> buildResponse(JacobRestRequest request, T responseObj) {
        return new ApiResponse<>(responseObj);
    }

    /**
     * Builds the request with a method name from getMethodName(1), then adds headers, optional
     * query, payload and path parameters, and the three shared consumers.
     */
    private JacobRestRequest buildRequest(
            ApiMethodEnum method,
            String host,
            RequestParameters params,
            JSONObject pathParams,
            Object queryParams,
            Object payload) throws Exception {

        JacobRestRequest request = new JacobRestRequest(
                this.context,
                this.getMethodName(1),
                method,
                host);

        List<Header> headers = buildRequestHeaders(method, params);
        request.setHeaders(headers);

        // A JSONObject is used as it is. Any other object is serialized with om and parsed back,
        // so a bean's properties become query keys.
        if (queryParams != null) {
            if (queryParams instanceof JSONObject)
                request.setQueryParams((JSONObject) queryParams);
            else
                request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
        }

        // A null payload or null path parameters are skipped rather than set, as with
        // createOrder's path and the GET lookups' body.
        if (payload != null)
            request.setPayload(payload);

        if (pathParams != null)
            request.setPathParams(pathParams);

        // All three consumers are fields of this instance, shared by every request it builds.
        request.setThrottlingConsumer(throttlingConsumer);
        request.setResponseConsumer(responseConsumer);
        request.setErrorsConsumer(errorsConsumer);

        return request;
    }

    /**
     * Sends the same JSON Accept and Content-Type headers for every method.
     */
    private List<Header> buildRequestHeaders(ApiMethodEnum method, RequestParameters params) {

        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("Content-Type", "application/json"));

        return headers;
    }

    protected String getContext() {
        return this.context;
    }
}

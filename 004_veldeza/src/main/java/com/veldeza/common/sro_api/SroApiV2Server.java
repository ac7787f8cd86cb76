/*
 * Client for version 2 of the SRO REST API built on RestProvider. Each public call builds a
 * SroRestRequest, attaches the shared response, throttling and errors consumers plus a success
 * consumer, and runs it through callService. Methods whose enum needs authorization first call
 * authorize with the same parameters and send the returned token as a bearer header, so each such
 * call costs an extra authentication round trip. Failures surface as RestException, either thrown
 * by errorsConsumer with the API message or wrapping any other exception. The ObjectMapper om,
 * configured in the constructor, serializes query objects and parses responses.
 */
package com.veldeza.common.sro_api;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.io.CharStreams;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.common.sro_api.dto.SroApiAuthResponse;
import com.veldeza.common.sro_api.dto.SroApiLibraryProductParams;
import com.veldeza.common.sro_api.enums.SroApiV2MethodEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SroApiV2Server extends RestProvider {
    private static final Logger logger = LoggerFactory.getLogger(SroApiV2Server.class);
    private final String context = "SRO-api";
    private static final String wsUri = "https://app.company-api.example";
    private static final String rootUrl = "/sr_company_ws/api/v2/";
    private final Long throttlingWaitingTime = 1000L;

    /**
     * Only 200, 201, 202 and 204 count as accepted; a 400 or a 302, for example, returns false.
     */
    private RestRequest.ResponseConsumer responseConsumer = (request, response) -> {
        try {
            return Arrays.asList(200, 201, 202, 204).contains(response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    };

    /**
     * Ignores request and response and returns the same 1000 value every time.
     */
    private RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {
        return throttlingWaitingTime;
    };

    /**
     * Extracts the "message" field from a JSON error body; a non-JSON body is logged and yields
     * null, so the final error text then carries only the printed HTTP error.
     */
    private SrHttpError.FormatErrorsCustom<SrHttpError> formatErrorsCustom = httpError -> {
        String res = null;
        try {
            JSONObject json = new JSONObject(httpError.getResponse());
            res = CommonUtils.getStringIfSet(json, "message");
        } catch (Exception ex) {
            logger.error("Error deserializing sro api error {}", httpError.getResponse(), ex);
        }
        return res;
    };

    /**
     * Always throws. For a failed call on path /x whose body is {"message":"bad"}, the text reads
     * "SRO-api /x request failed:", then "bad", then the printed HTTP error, each on its own line;
     * a blank message line is left out.
     */
    private RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
        SrHttpError httpError = new SrHttpError(request, response);
        String responseError = formatErrorsCustom.apply(httpError);
        String msg = context + " " + request.getURI().getPath() + " request failed:\n";
        if(StringUtils.isNotBlank(responseError))
            msg += responseError + "\n";
        msg += httpError.printAsHttpErrorMessage();
        throw new RestException(context, context, msg, httpError);
    };
    /**
     * Reads the whole body as text and maps it with om onto the given class; an IOException
     * surfaces as an unchecked RuntimeException.
     */
    private <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz) {
        return (response) -> {
            try (InputStream is = response.getEntity().getContent()) {
                String resultAsString = CharStreams.toString(new InputStreamReader(is));
                return om.readValue(resultAsString, clazz);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };
    }

    public SroApiV2Server() {
        // Joins the fixed host and the API root into the base URL.
        this(wsUri + rootUrl);
    }

    public SroApiV2Server(String urlApiServer) {
        super(urlApiServer);
        // enable LocalDate deserialization
        om.registerModule(new JavaTimeModule()).disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Headers are built first, which may trigger an authorize call. Query params given as a
     * JSONObject are used as they are; any other object is serialized by om and reparsed, so its
     * keys follow the Jackson mapping. A null payload or null path params are simply not set.
     */
    private SroRestRequest buildRequest(SroApiV2MethodEnum method, String host, SroRequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
        SroRestRequest request = new SroRestRequest(context, getMethodName(1), method, host);
        List<Header> headers = buildRequestHeaders(method, params);
        request.setHeaders(headers);
        if(queryParams != null) {
            if(queryParams instanceof JSONObject)
                request.setQueryParams((JSONObject) queryParams);
            else
                request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
        }
        if(payload != null)
            request.setPayload(payload);

        if(pathParams != null)
            request.setPathParams(pathParams);
        return request;
    }

    private Boolean needAuthorization(SroApiV2MethodEnum method) {
        return method.getNeedAuthorization();
    }

    /**
     * Accept and Content-Type are always JSON; the Authorization header is added only when the
     * method enum asks for it, with a token from a new authorize call each time.
     */
    private List<Header> buildRequestHeaders(SroApiV2MethodEnum method, SroRequestParameters params) {
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("Content-Type", "application/json"));
        if(needAuthorization(method)) {
            String token = authorize(params).getAccessToken().getToken();
            headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(token)));
        }
        return headers;
    }

    /**
     * Sends username, clientId and password as the JSON body and maps the reply onto
     * SroApiAuthResponse.
     */
    public SroApiAuthResponse authorize(SroRequestParameters params) throws RestException {
        try {
            SroApiAuthRequest payload = new SroApiAuthRequest();
            payload.setUsername(params.getUsername());
            payload.setClientId(params.getClientId());
            payload.setPassword(params.getPassword());

            SroRestRequest request = buildRequest(SroApiV2MethodEnum.authorize, urlApiServer, params, null, null, payload);
            request.setSuccessConsumer(createSuccessConsumer(SroApiAuthResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);
            return (SroApiAuthResponse) callService(request);
        } catch(RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    public JSONArray getLibraryProducts(SroRequestParameters params, SroApiLibraryProductParams queryParams) throws RestException {
        try {
            // Accepts only a body that starts with '[' after trimming; an object body such as
            // {...} under a success status raises a RuntimeException carrying the body text.
            RestRequest.SuccessConsumer<JSONArray> successConsumer = (response) -> {
                try (InputStream is = response.getEntity().getContent()) {
                    String resultAsString = CharStreams.toString(new InputStreamReader(is));
                    if (!resultAsString.trim().startsWith("[")) {
                        throw new RuntimeException("Expected JSON array but got: " + resultAsString);
                    }
                    return new JSONArray(resultAsString);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            };

            // The library product params travel as the query string, through the JSON conversion
            // in buildRequest.
            SroRestRequest request = buildRequest(SroApiV2MethodEnum.getLibraryProducts, urlApiServer, params, null, queryParams, null);
            request.setSuccessConsumer(successConsumer);
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);
            return (JSONArray) callService(request);
        } catch(RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    public JSONArray postLibraryProducts(SroRequestParameters params, SroApiLibraryProductParams payload) throws RestException {
        try {
            // Same array check as in getLibraryProducts.
            RestRequest.SuccessConsumer<JSONArray> successConsumer = (response) -> {
                try (InputStream is = response.getEntity().getContent()) {
                    String resultAsString = CharStreams.toString(new InputStreamReader(is));
                    if (!resultAsString.trim().startsWith("[")) {
                        throw new RuntimeException("Expected JSON array but got: " + resultAsString);
                    }
                    return new JSONArray(resultAsString);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            };

            // Here the params object is sent as the request body instead of the query string.
            SroRestRequest request = buildRequest(SroApiV2MethodEnum.postLibraryProducts, urlApiServer, params, null, null, payload);
            request.setSuccessConsumer(successConsumer);
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);
            return (JSONArray) callService(request);
        } catch(RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }


    /**
     * Manual run against a local server: fetches library products for a list of EAN codes and
     * prints the array indented by two spaces.
     */
    public static void main(String[] args) {
        SroApiV2Server server = new SroApiV2Server("http://localhost:8080/sr_company_ws/api/v2/");
        SroRequestParameters params = new SroRequestParameters();
        params.setUsername("user@mail.example");
        params.setPassword("<PASSWORD>");
        SroApiLibraryProductParams queryParams = new SroApiLibraryProductParams();
        queryParams.setCatalog(77L);
        queryParams.setLang("it");
        queryParams.setLibraryInsert(false);
        queryParams.setEan(Arrays.asList("8024814215155", "8024814215315", "8024814215391", "8024814215476"));
        JSONArray resp = server.getLibraryProducts(params, queryParams);
        System.out.println("Response: " + resp.toString(2));
    }

}

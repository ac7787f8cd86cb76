/*
 * Client for the FatturaPro HTTP API built on RestProvider. saveDocument and testAdePassword put
 * the action and credentials into a payload, wrap it in an FpRestRequest, attach the shared
 * throttling, success and error consumers, and run it through the inherited callService. On the
 * way out, createPostRequest flattens the payload into form fields posted to a single URI. On the
 * way back, the XML body becomes JSON and is bound to the expected result class, and its return
 * code decides whether the result is returned or an exception is thrown.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.io.CharStreams;
import com.veldeza.billing.fatturapro.enums.ApiMethodEnum;
import com.veldeza.billing.fatturapro.enums.FpDocumentTypeEnum;
import com.veldeza.billing.fatturapro.enums.FpReturnCodeEnum;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.WaitingForGatewayElaborationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class APIServer extends RestProvider {

    private static final Logger logger = LoggerFactory.getLogger(APIServer.class);
    /**
     * Base URL given to RestProvider, and also checked for the substring "demo" in saveDocument.
     */
    private static final String wsUri = "https://cloud.fatturapro.click/api/api.php";
    
    /**
     * Passed as both source and context to every RestException built here, and used as the prefix
     * of failure messages.
     */
    private final String context = "FatturaPro Api";

    /**
     * Ignores both arguments and returns 20000 for every request.
     */
    private RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> 20000L;

    /**
     * Builds text from the parsed error: the return code description, then " - description" if
     * that is not blank, each error on its own line, then the token. For example, code text "E",
     * description "bad", errors ["a","b"] and token "t" give "E - bad\na\nb\nRequest Token: t".
     * With no parsed result it returns "Unknown error". If reading throws, the exception is logged
     * and the text built so far is returned, which is null if the first step failed.
     */
    private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = httpError -> {
        String res = null;

        try {
            ApiResultError result = httpError.getResult();

            if (result != null) {
                res = result.getReturnCode().getDescription();

                res += (StringUtils.isNotBlank(result.getDescription())
                        ? " - " + result.getDescription() : "");

                if (!CollectionUtils.isEmpty(result.getErrors())) {
                    res += "\n" + String.join("\n", result.getErrors());
                }

                res += (StringUtils.isNotBlank(result.getToken())
                        ? "\nRequest Token: " + result.getToken() : "");
            } else {
                res = "Unknown error";
            }
        } catch (Exception ex) {
            logger.error("Failed reading http error for FatturaPro", ex);
        }

        return res;
    };

    /**
     * Success handler for one result class. The whole body is read as text and bound to clazz
     * through om. A parse failure becomes a RestException that carries the raw body. Only return
     * code ok returns the result. receipt_not_yet_sent raises
     * WaitingForGatewayElaborationException, so a pending receipt is distinguishable from a
     * failure. Any other code raises a RestException.
     */
    private <T> RestRequest.SuccessConsumer2<T> createSuccessConsumer2(Class<T> clazz) {
        return (request, response) -> {
            try (InputStream is = response.getEntity().getContent()) {
                String resultAsString = CharStreams.toString(new InputStreamReader(is));

                T res = null;

                try {
                    // XML.toJSONObject keeps the root element as the outer key, so
                    // <result>...</result> becomes {"result":{...}}, which the deserializers
                    // registered in the constructor then unwrap.
                    res = om.readValue(XML.toJSONObject(resultAsString).toString(), clazz);
                } catch (Exception e) {
                    String msgError = e.getLocalizedMessage() + "\n" + resultAsString;
                    throw new RestException(context, context, msgError);
                }

                if (res == null || !(res instanceof ApiResult basicResponse)) {
                    throw new RestException(context, context, "unknown response type");
                }

                if (!FpReturnCodeEnum.ok.equals(basicResponse.getReturnCode())) {
                    if (FpReturnCodeEnum.receipt_not_yet_sent.equals(basicResponse.getReturnCode())) {
                        throw new WaitingForGatewayElaborationException(context,
                                basicResponse.getDescription(), resultAsString);
                    } else {
                        ApiHttpError httpError = new ApiHttpError(request, response, resultAsString);

                        String msg = context + " " + request.getURI().getPath() + " request failed:\n";
                        msg += httpError.printAsHttpErrorMessage();

                        throw new RestException(context, context, msg, httpError);
                    }
                }

                return res;
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };
    }

    /**
     * Error handler installed on every request; it always throws. The message is the context and
     * request path, then any non-blank formatErrorsCustom text, then the generic HTTP error dump.
     */
    private RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
        // The two-argument constructor parses the body's result element, which formatErrorsCustom
        // reads.
        ApiHttpError httpError = new ApiHttpError(request, response);

        String responseError = formatErrorsCustom.apply(httpError);

        String msg = context + " " + request.getURI().getPath() + " request failed:\n";

        if (StringUtils.isNotBlank(responseError)) {
            msg += responseError + "\n";
        }

        msg += httpError.printAsHttpErrorMessage();

        throw new RestException(context, context, msg, httpError);
    };

    public APIServer() {
        super(wsUri);

        // These must be registered on om before any call, because both success consumers rely on
        // them to unwrap the result element.
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addDeserializer(ApiResultAdePassword.class, new ApiResultAdePasswordDeserializer());
        simpleModule.addDeserializer(ApiResultOk.class, new ApiResultOkDeserializer());

        om.registerModule(simpleModule);
    }

    /**
     * The caller's payload is modified in place with the action and credentials. A RestException
     * passes through unchanged; any other exception is wrapped in a new RestException.
     */
    public ApiResponse<ApiResultOk> saveDocument(RequestParameters params, ApiRequestSaveDocument payload)
            throws RestException {
        try {
            payload.setAction(ApiMethodEnum.saveDocument.getEndPoint());
            payload.setAdePassword(params.getAdePassword());
            payload.setApiKey(params.getApiKey());
            payload.setProviderKey(params.getProviderKey());

            // ade_test is set only when both conditions hold: the URL contains "demo" and the
            // target is sales_receipt. Otherwise it keeps whatever the caller set, and is omitted
            // if null.
            if (wsUri.contains("demo") && FpDocumentTypeEnum.sales_receipt.equals(payload.getTarget())) {
                payload.setAdeTest("SUCCESS");
            }

            FpRestRequest request = buildRequest(ApiMethodEnum.saveDocument, params, null, null, payload);

            request.setSuccessConsumer2(createSuccessConsumer2(ApiResultOk.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return buildResponse(request, (ApiResultOk) callService(request));
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Checks the AdE password in params and returns the ade_password from the reply. It builds a
     * fresh payload, so nothing the caller owns is changed.
     */
    public ApiResponse<String> testAdePassword(RequestParameters params) throws RestException {
        try {
            ApiRequestAdePassword payload = new ApiRequestAdePassword();
            payload.setAction(ApiMethodEnum.testAdePassword.getEndPoint());
            payload.setAdePassword(params.getAdePassword());
            payload.setApiKey(params.getApiKey());
            payload.setProviderKey(params.getProviderKey());

            FpRestRequest request = buildRequest(ApiMethodEnum.testAdePassword, params, null, null, payload);

            request.setSuccessConsumer2(createSuccessConsumer2(ApiResultAdePassword.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setErrorsConsumer(errorsConsumer);

            ApiResultAdePassword res = (ApiResultAdePassword) callService(request);

            return buildResponse(request, res.getAdePassword());
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Headers are always set. Query, payload and path parameters are set only when non-null. A
     * query object that is not a JSONObject is serialized by om and parsed back, so its Jackson
     * annotations decide the keys.
     */
    private FpRestRequest buildRequest(ApiMethodEnum method, RequestParameters params,
            JSONObject pathParams, Object queryParams, Object payload) throws Exception {
        FpRestRequest request = new FpRestRequest(context, getMethodName(1), method);

        List<Header> headers = buildRequestHeaders(method, params);
        request.setHeaders(headers);

        if (queryParams != null) {
            if (queryParams instanceof JSONObject) {
                request.setQueryParams((JSONObject) queryParams);
            } else {
                request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
            }
        }

        if (payload != null) {
            request.setPayload(payload);
        }

        if (pathParams != null) {
            request.setPathParams(pathParams);
        }

        return request;
    }

    /**
     * Returns only a form-urlencoded Content-Type, the same for every method, matching the body
     * built in createPostRequest.
     */
    private List<Header> buildRequestHeaders(ApiMethodEnum method, RequestParameters params) {
        List<Header> headers = new ArrayList<>();

        headers.add(new BasicHeader("Content-Type",
                ContentType.APPLICATION_FORM_URLENCODED.getMimeType()));

        return headers;
    }

    private <T> ApiResponse<T> buildResponse(FpRestRequest request, T responseObj) {
        RestUtils.replaceParamsPlaceholder(request.getEndPoint(), request.getPathParams());

        return new ApiResponse<>(responseObj);
    }

    /**
     * Uses the request's urlServer when it is not blank, otherwise urlApiServer, with nothing
     * appended. The operation is named by the action field in the body, not by the path.
     */
    @Override
    protected URI createURI(RestRequest requestParams) throws URISyntaxException {
        String server = StringUtils.isNotBlank(requestParams.getUrlServer())
                ? requestParams.getUrlServer()
                : urlApiServer;
        URIBuilder uriBuilder = new URIBuilder(server);
        return uriBuilder.build();
    }

    /**
     * A JSONObject payload is used as is. Any other payload is serialized with om, so its
     * snake_case naming and NON_NULL rules apply, then it is flattened into form pairs. With no
     * payload, the POST has no entity.
     */
    @Override
    protected HttpRequestBase createPostRequest(URI uri, RestRequest requestParams) {
        HttpPost request = new HttpPost(uri);

        if (requestParams.getPayload() == null) {
            return request;
        }

        JSONObject jsonObject;

        if (requestParams.getPayload() instanceof JSONObject) {
            jsonObject = (JSONObject) requestParams.getPayload();
        } else {
            try {
                jsonObject = new JSONObject(om.writeValueAsString(requestParams.getPayload()));
            } catch (JsonProcessingException jpe) {
                throw new RuntimeException("on createPostRequest unable to transform payload of type "
                        + requestParams.getPayload().getClass() + " to JSONObject", jpe);
            }
        }

        List<BasicNameValuePair> params = new ArrayList<>();
        convertJsonToFormUrlEncoded(params, "", jsonObject);

        try {
            // The form body is encoded in UTF-8.
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("on createPostRequest unable to urlEncode params: " + params, uee);
        }

        return request;
    }

    // Flattens nested objects and arrays into form keys like "a[b]" and "a[0][c]"
    private static void convertJsonToFormUrlEncoded(List<BasicNameValuePair> params, String prefix, JSONObject jsonObject) {
        // Appends [key] or [index] to the prefix; for example, {"x":{"y":[{"z":5}]}} yields
        // x[y][0][z]=5. Array elements are read with getJSONObject, so arrays must hold objects; a
        // string or number element makes org.json throw JSONException.
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            String paramName = prefix.isEmpty() ? key : prefix + "[" + key + "]";

            if (value instanceof JSONObject) {
                convertJsonToFormUrlEncoded(params, paramName, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) value;
                for (int i = 0; i < jsonArray.length(); i++) {
                    convertJsonToFormUrlEncoded(params, paramName + "[" + i + "]", jsonArray.getJSONObject(i));
                }
            } else {
                // Scalars are sent through toString, so true becomes "true" and 12.5 becomes
                // "12.5".
                params.add(new BasicNameValuePair(paramName, value.toString()));
            }
        }
    }
}

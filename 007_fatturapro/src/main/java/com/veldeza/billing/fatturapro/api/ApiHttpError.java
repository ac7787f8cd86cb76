/*
 * Wraps a FatturaPro error response and adds a parsed ApiResultError to SrHttpError. The
 * two-argument constructor tries to parse that result from the body, while the constructor that
 * takes a payload always leaves it null.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiHttpError extends SrHttpError {

    private static final Logger logger = LoggerFactory.getLogger(ApiHttpError.class);

    private final ApiResultError result;

    /**
     * Converts the body from XML to JSON. If a result key exists, it binds that entry's string to
     * ApiResultError with a plain ObjectMapper. Any failure is logged and the result stays null,
     * so callers of getResult must handle null.
     */
    public ApiHttpError(HttpUriRequest request, HttpResponse response) {
        super(request, response);

        ApiResultError res = null;

        try {
            JSONObject obj = XML.toJSONObject(getResponse());

            if (obj.has("result")) {
                String strErrors = CommonUtils.getStringIfSet(obj, "result");

                ObjectMapper om = new ObjectMapper();
                res = om.readValue(strErrors, new TypeReference<ApiResultError>() {
                });
            }
        } catch (Exception ex) {
            logger.error("Error reading result from response {}", ex);
        }

        this.result = res;
    }

    public ApiHttpError(HttpUriRequest request, HttpResponse response, String responsePayload) {
        super(request, response, responsePayload);

        this.result = null;
    }

    public ApiResultError getResult() {
        return result;
    }
}

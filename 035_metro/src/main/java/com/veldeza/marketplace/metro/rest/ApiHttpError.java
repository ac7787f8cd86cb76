/*
 * Builds the error for a failed HTTP call by reading the X-Ingress-Request-Id header and parsing
 * the response text as JSON into an ApiResponseError. The constructor fills status, title and
 * type, then gathers a details list from the detail, invalidParams, details and error properties.
 * Any failure while parsing is logged and swallowed, so the error object may be only partly
 * filled.
 */
package com.veldeza.marketplace.metro.rest;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;

import java.util.ArrayList;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class ApiHttpError extends SrHttpError {
    private static final Logger logger = LoggerFactory.getLogger(ApiHttpError.class);
    private final String requestId;
    private final ApiResponseError error;

    public ApiHttpError(HttpUriRequest httpRequest, HttpResponse httpResponse) {
        super(httpRequest, httpResponse);
        // Created before parsing so getError does not return null even when the body cannot be
        // read.
        error = new ApiResponseError();
        String _requestId = null;
        try {
            Header header = httpResponse.getFirstHeader("X-Ingress-Request-Id");
            if (header != null && StringUtils.isNotBlank(header.getValue())) {
                try {
                    _requestId = header.getValue();
                } catch (Exception ex) {
                    logger.error("error extracting header X-Ingress-Request-Id", ex);
                }
            }
            String strResponse = getResponse();
            JSONObject json = new JSONObject(strResponse);
            // Prefer the body's own status; otherwise use the HTTP code and reason, so a 404 with
            // message Not Found gives "404: Not Found".
            if (json.has("status")) {
                error.setStatus(Integer.toString(CommonUtils.getIntIfSet(json, "status")));
            } else {
                error.setStatus("%s: %s".formatted(getResponseCode(), getResponseMessage()));
            }
            error.setTitle(CommonUtils.getStringIfSet(json, "title"));
            error.setType(CommonUtils.getStringIfSet(json, "type"));
            error.setDetails(new ArrayList<>());
            // detail may be an object whose errors array elements are each added as strings, a
            // plain string added as is, or anything else, in which case the whole response text is
            // added.
            if (json.has("detail")) {
                Object detail = json.get("detail");
                if (detail instanceof JSONObject detailJson) {
                    JSONArray errors = detailJson.optJSONArray("errors");
                    if (errors != null) {
                        for (int i = 0; i < errors.length(); i++) {
                            error.getDetails().add(errors.optString(i));
                        }
                    }
                } else if (detail instanceof String) {
                    error.getDetails().add((String) detail);
                } else {
                    error.getDetails().add("Error response: %s".formatted(strResponse));
                }
            }
            // Each invalidParams entry becomes "name: reason", so an entry with name sku and
            // reason missing adds "sku: missing".
            if (json.has("invalidParams")) {
                JSONArray invalidParams = json.optJSONArray("invalidParams");
                for (int i = 0; i < invalidParams.length(); i++) {
                    JSONObject p = invalidParams.optJSONObject(i);
                    error.getDetails().add("%s: %s".formatted(p.optString("name"), p.optString("reason")));
                }
            }
            // details and error are appended after any detail and invalidParams lines, so the list
            // keeps that order.
            if (json.has("details")) {
                error.getDetails().add(CommonUtils.getStringIfSet(json, "details"));
            }
            if (json.has("error")) {
                error.getDetails().add(CommonUtils.getStringIfSet(json, "error"));
            }
        } catch (Exception ex) {
            logger.error("Error reading metro response {}", ex);
        } finally {
            // Assigned in finally so the final field is set on every path, including after a parse
            // failure.
            requestId = _requestId;
        }
    }
}

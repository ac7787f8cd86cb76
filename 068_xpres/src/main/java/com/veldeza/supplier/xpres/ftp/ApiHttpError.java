/*
 * Wraps a failed HTTP exchange and reads three response headers once, at construction: the
 * request-id header, the error-type header and the Date header. Each is stored as its first value,
 * and the getters return those stored strings.
 */
package com.veldeza.supplier.xpres.ftp;

import com.veldeza.common.SrHttpError;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class ApiHttpError extends SrHttpError {

    private final List<ApiResult> errors;
    private final String errorType;
    private final String requestId;
    private final String date;

    public ApiHttpError(HttpUriRequest request, HttpResponse response) {
        super(request, response);
        // getOrDefault with null, followed by isNotEmpty, covers both a missing header and an
        // empty value list. In either case the field becomes an empty string rather than null, and
        // the same pattern repeats for each header.
        List<String> headers = getHeaderFields().getOrDefault("x-amzn-RequestId", null);
        requestId = CollectionUtils.isNotEmpty(headers) ? headers.get(0) : "";
        headers = getHeaderFields().getOrDefault("x-amzn-ErrorType", null);
        errorType = CollectionUtils.isNotEmpty(headers) ? headers.get(0) : "";
        headers = getHeaderFields().getOrDefault("Date", null);
        date = CollectionUtils.isNotEmpty(headers) ? headers.get(0) : "";
        List<ApiResult> lst = new ArrayList<>();
        this.errors = lst;
    }

    public List<ApiResult> getErrors() {
        return errors;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getDate() {
        return date;
    }

}

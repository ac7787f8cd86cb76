/*
 * Error type for this API's failed responses. It adds nothing to SrHttpError, but gives
 * errorsConsumer and formatErrorsCustom a distinct type to pass around.
 */
package com.veldeza.supplier.jacob.rest;

import com.veldeza.common.SrHttpError;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiHttpError extends SrHttpError {

    private static final Logger logger = LoggerFactory.getLogger(ApiHttpError.class);

    public ApiHttpError(HttpUriRequest request, HttpResponse response) {
        super(request, response);
    }

}

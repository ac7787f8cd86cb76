/*
 * Extends the shared HTTP error by parsing the response body as JSON and, when it has an
 * operationResult member, mapping that member to an ApiResult with Jackson.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiHttpError extends SrHttpError {
    private static final Logger logger = LoggerFactory.getLogger(ApiHttpError.class);
    private final ApiResult result;

    public ApiHttpError(HttpUriRequest request, HttpResponse response){
        super(request, response);
        // Stays null unless the body parses and holds operationResult.
        ApiResult res = null;
        try {
            String strResponse = getResponse();
            JSONObject obj = new JSONObject(strResponse);
            if(obj.has("operationResult")){
                String strErrors = CommonUtils.getStringIfSet(obj, "operationResult");
                ObjectMapper om = new ObjectMapper();
                res = om.readValue(strErrors, new TypeReference<ApiResult>() {});
            }
        }
        catch (Exception ex){
            logger.error("Error reading operationResult from response {}", ex);
        }
        this.result = res;
    }

    public ApiResult getResult() {
        return result;
    }
}

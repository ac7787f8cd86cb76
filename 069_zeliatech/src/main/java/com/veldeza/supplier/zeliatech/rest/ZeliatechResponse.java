/*
 * Wraps a response whose only mapped key is operationResult, read into ApiResult. Every other key
 * is skipped, and the field stays null when that key is absent.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechResponse {

    private ApiResult operationResult;

    public ApiResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(ApiResult operationResult) {
        this.operationResult = operationResult;
    }
}

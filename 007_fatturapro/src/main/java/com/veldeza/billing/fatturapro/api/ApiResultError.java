/*
 * Jackson bean for the result of a failed call: it adds the error texts and a token to the
 * inherited return code and description. Naming and null handling are the same as in ApiResult, so
 * JSON keys are "errors" and "token".
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * "result" element of a failed call; a single error is read as a one-element list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ApiResultError extends ApiResult {

    /**
     * ACCEPT_SINGLE_VALUE_AS_ARRAY makes a lone value become a one-element list; without it a
     * single error would fail to bind to List.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private List<String> errors;
    /**
     * Bound to "token"; stays null when the reply has none.
     */
    private String token;

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

/*
 * Wraps a financial-events reply as a payload object and a list of errors. There are no
 * @JsonProperty names, so Jackson maps the lowercase keys "payload" and "errors".
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListFinancialEventsResponse {

    /**
     * Stays null when the JSON has no payload key.
     */
    private SpApiFinancialEventsList payload;

    /**
     * Stays null rather than empty when the reply carries no errors key.
     */
    private List<SpApiError> errors;

    public ListFinancialEventsResponse() {
    }

    public SpApiFinancialEventsList getPayload() {
        return payload;
    }

    public void setPayload(SpApiFinancialEventsList payload) {
        this.payload = payload;
    }

    public List<SpApiError> getErrors() {
        return errors;
    }

    public void setErrors(List<SpApiError> errors) {
        this.errors = errors;
    }

}

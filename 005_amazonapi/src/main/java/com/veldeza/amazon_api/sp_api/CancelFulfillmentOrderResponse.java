/*
 * Jackson model that keeps only the errors list of a cancel-fulfillment-order reply. Any other key
 * is dropped, and errors stays null when the reply has none.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CancelFulfillmentOrderResponse 
{
    private List<SpApiError> errors;

    public List<SpApiError> getErrors() {
        return errors;
    }

    public void setErrors(List<SpApiError> errors) {
        this.errors = errors;
    }
}

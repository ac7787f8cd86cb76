/*
 * Jackson bean for an error body returned by HubSpot. Unknown keys are ignored, so only status,
 * message, correlationId and category are read, and each one stays null when it is absent.
 */
package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body of the HubSpot API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HubspotResponseError {

    /**
     * Kept as a String, so comparing it with a numeric HTTP code needs a conversion first.
     */
    private String status;

    private String message;

    private String correlationId;

    private String category;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}

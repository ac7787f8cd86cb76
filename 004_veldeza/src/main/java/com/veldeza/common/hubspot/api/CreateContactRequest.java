/*
 * Request body that wraps contact properties under a single properties key. A null value is left
 * out of the output, and unknown incoming fields are ignored.
 */
package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Snake case naming leaves the one-word properties key unchanged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateContactRequest {

    private HubspotContactProperties properties;

    public HubspotContactProperties getProperties() {
        return properties;
    }

    public void setProperties(HubspotContactProperties properties) {
        this.properties = properties;
    }
}

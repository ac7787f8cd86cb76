/*
 * Form fields shared by every FatturaPro request. Snake_case naming sends providerKey as
 * provider_key and action unchanged, and null fields are left out of the body entirely.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ApiRequest {

    /**
     * The explicit name overrides snake_case, so this key stays apiKey rather than becoming
     * api_key.
     */
    @JsonProperty(value = "apiKey")
    private String apiKey;
    private String providerKey;
    private String action;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getProviderKey() {
        return providerKey;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

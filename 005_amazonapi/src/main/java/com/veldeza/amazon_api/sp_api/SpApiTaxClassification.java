package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * One tax classification of a marketplace tax info, as name and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiTaxClassification {

    /**
     * Without these names the keys would be "name" and "value", which do not match the upper camel
     * keys.
     */
    @JsonProperty("Name")
    private String name;
    @JsonProperty("Value")
    private String value;
}

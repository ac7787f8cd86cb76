/*
 * Jackson bean for the origin an offer ships from. The JSON keys are capitalised, so each field is
 * bound with @JsonProperty rather than by its lowercase Java name.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Where an offer ships from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiShipsFromType {

    @JsonProperty("State")
    private String state;
    @JsonProperty("Country")
    private String country;
}

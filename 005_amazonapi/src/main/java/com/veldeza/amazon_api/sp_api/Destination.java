/*
 * Jackson model of a notification destination: its name, its id and the resource it delivers to.
 * Null fields are left out when written, and unknown keys are skipped when read.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Notification destination as created by createDestination.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class Destination {

    private String name;
    private String destinationId;
    private DestinationResourceSpecification resource;
}

/*
 * Request body for creating a destination, with Lombok generating the getters and setters for the
 * resource specification and the name. Null fields are omitted when serialized.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class CreateDestinationRequest 
{
    private DestinationResourceSpecification resourceSpecification;
    private String name;
}

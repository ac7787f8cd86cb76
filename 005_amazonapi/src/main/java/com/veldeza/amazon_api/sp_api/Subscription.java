/*
 * Holds a subscription's id, payload version and destination id; with no JSON name annotations,
 * Jackson uses the camelCase field names, ignores unknown properties and omits nulls.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Subscription {

    @Getter
    @Setter
    private String subscriptionId;

    @Getter
    @Setter
    private String payloadVersion;

    @Getter
    @Setter
    private String destinationId;
    
}

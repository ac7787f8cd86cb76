/*
 * Holds a single ARN string under the JSON name arn, ignoring any other properties and omitting it
 * on write when null.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SqsResource {
    
    @Getter
    @Setter
    private String arn;
}

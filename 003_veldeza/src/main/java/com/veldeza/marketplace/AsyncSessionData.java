/*
 * Jackson-mapped bean carrying a single request id, which JSON writes under the snake_case key
 * request_id.
 */
package com.veldeza.marketplace;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown JSON keys are ignored on read, and a null requestId is left out on write, so an empty
 * bean serializes as {}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class AsyncSessionData {
    
	private String requestId;

}

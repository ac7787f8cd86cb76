/*
 * Jackson-bound settings with one timestamp: snake_case naming maps accessTokenValidAfter to the
 * key access_token_valid_after, unknown keys are ignored, a null value is omitted, and Lombok
 * generates the accessors.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class SettingApiRest {
    private Instant accessTokenValidAfter;

    
}

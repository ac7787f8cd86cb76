/*
 * Holds a single jwt string read from JSON, ignoring any other properties.
 */
package com.veldeza.supplier.life365;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
public record Life365LoginResponse(
        String jwt
) {
}

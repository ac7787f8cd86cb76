/*
 * Maps a cart as JSON: its id, numeric state, logistic state, product lines and address, ignoring
 * properties it does not recognise. The nested Id is written and read as a bare number rather than
 * as an object, through the @JsonValue field and the delegating creator.
 */
package com.veldeza.supplier.life365;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
public record Life365Cart(
        Id id,
        int stato,
        String logistic_state,
        List<Life365CartProduct> items,
        Life365Addr addr
) {
    public record Id(
            @JsonValue
            Long id) {
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public Id {
        }
    }
}

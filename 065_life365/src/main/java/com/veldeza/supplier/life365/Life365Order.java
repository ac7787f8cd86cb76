/*
 * Maps an order: the same fields as a cart plus a courier id and a tracking URL, both of which may
 * be null. Its Id is also written and read as a bare number, and it is a separate type from the
 * cart id even though both wrap a Long.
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
public record Life365Order(
        Id id,
        int stato,
        String logistic_state,
        Integer courier,
        String tracking_url,
        List<Life365CartProduct> items,
        Life365Addr addr
) {
    public record Id(@JsonValue Long id) {
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public Id {}
    }
}

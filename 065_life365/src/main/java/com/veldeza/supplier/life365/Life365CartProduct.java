/*
 * One product line in a cart or order: id, unit price and quantity, plus a code read from and
 * written to the JSON property Codicesenza.
 */
package com.veldeza.supplier.life365;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
public record Life365CartProduct(
        Long id,
        Double prezzo,
        int qta,
        @JsonProperty("Codicesenza")
        String codicesenza
) {
}

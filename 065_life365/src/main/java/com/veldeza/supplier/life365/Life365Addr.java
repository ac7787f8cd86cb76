/*
 * Wraps a shipping address under the JSON property spedizione. Any other JSON properties are
 * ignored when reading.
 */
package com.veldeza.supplier.life365;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
public record Life365Addr(
        Life365_shipping_address spedizione
) {
}

/*
 * Shipping address sent inside a PUT_ADDR cart body; fields serialize under their own names,
 * unknown properties are ignored when reading, and nazione and provincia are numeric ids.
 */
package com.veldeza.supplier.life365;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
public record Life365_shipping_address(
      String nome,
      String ragione_sociale,
      int nazione,
      int provincia,
      String citta,
      String indirizzo,
      String cap,
      String telefono) {
}

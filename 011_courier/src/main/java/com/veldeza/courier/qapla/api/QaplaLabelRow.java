/*
 * One item line of a label, as an immutable record. sku, name, qty and price are marked required,
 * quantity travels as qty, and null optional fields are left out.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record QaplaLabelRow(
		@JsonProperty(required = true) String sku,
		@JsonProperty(required = true) String name,
		@JsonProperty(required = true, value = "qty") Integer quantity,
		@JsonProperty(required = true) Double price,
		Double weight,
		String originCountry,
		String customsCode
	) {
	
}

/*
 * Read-only Jackson bean for one product property. With field visibility ANY and no setters,
 * Jackson writes the private fields directly; unknown keys are ignored, so only Name and Value are
 * kept.
 */
package com.veldeza.supplier.novaengel.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A product property, read from the JSON keys "Name" and "Value".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class ProductProperties {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

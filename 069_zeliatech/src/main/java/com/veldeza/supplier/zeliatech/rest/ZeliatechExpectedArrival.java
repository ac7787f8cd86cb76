package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Expected arrival of goods for an order line, kept with the properties the supplier sends, as sent.
 */
public class ZeliatechExpectedArrival {

	/**
	 * Any key is accepted, so no unknown property fails the read; keys keep their order and a
	 * repeated one its last value.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}

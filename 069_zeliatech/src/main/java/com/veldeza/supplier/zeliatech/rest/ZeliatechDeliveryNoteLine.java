package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Line of a delivery note, kept with the properties the supplier sends, as sent.
 */
public class ZeliatechDeliveryNoteLine {

	/**
	 * Keys keep the order read and are written back as they came; a key sent twice keeps the last
	 * value.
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

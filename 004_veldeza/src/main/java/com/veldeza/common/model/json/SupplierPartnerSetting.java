package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Setting of a supplier_partner. It has no fixed keys: every key read is kept and written back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SupplierPartnerSetting {

	/**
	 * LinkedHashMap writes keys back in the order read; a key repeated in the input keeps its last
	 * value.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}

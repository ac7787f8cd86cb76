package com.veldeza.master.ws.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.List;

/**
 * Value of one JsonSetting node as saved in a setting document: key, value and the values of its
 * children.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSettingInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Unknown properties are ignored on reading, so only key, value and children are taken from a
	 * setting document.
	 */
	private String key;
	/**
	 * Kept as a JSON node, so any JSON type (text, number, object or array) survives as written.
	 */
	private JsonNode value;
	/**
	 * May be null when the document gives no children.
	 */
	private List<JsonSettingInstance> children;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public JsonNode getValue() {
		return value;
	}

	public void setValue(JsonNode value) {
		this.value = value;
	}

	public List<JsonSettingInstance> getChildren() {
		return children;
	}

	public void setChildren(List<JsonSettingInstance> children) {
		this.children = children;
	}
}

/*
 * Describes one configurable setting, bound by Jackson with unknown properties ignored, that can
 * nest further settings through children. Besides UI hints it holds a dataType string ("String",
 * "Double", "Integer", "Date", "Boolean" or "JsonNode") that decides how the getters convert range
 * entries, allowed values, the default and the value. getRange, getAllowedValues and the array
 * branch of getValue write their converted results back into the fields, while getDefaultValue and
 * the scalar branch of getValue return converted values and leave the fields alone. Because
 * Jackson calls getters when serializing, writing an instance out also runs these conversions.
 * Dates are parsed with the pattern yyyy-MM-dd'T'HH:mm:ss.
 */
package com.veldeza.master.ws.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSetting implements Serializable {

	private static final long serialVersionUID = 1L;
	private final static Logger logger = LoggerFactory.getLogger(JsonSetting.class.getName());

	private String key;
	private String label;
	private String uiType;
	private Boolean array;
	private String dataType;
	private HashMap<String, Object> range;
	private List<HashMap<String, Object>> allowedValues;
	private List<JsonSetting> children;
	private Object defaultValue;
	private Object value;
	private String iconCls;
	private String customClass;
	/**
	 * hidden and required default to false, while array and leaf start as null.
	 */
	private Boolean hidden = false;
	private Boolean required = false;
	private Boolean leaf;
	private String notes;
	/**
	 * This holds one parser instance per object, shared by getDefaultValue and getValue. The
	 * pattern has no zone, so parsing uses the JVM default time zone.
	 */
	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public HashMap<String, Object> getRange() {
		// A setting without uiType has its range returned as it is. For "Slider", range and
		// dataType must be non-null, and numeric strings are replaced in the map by Integer or
		// Double. Unparseable entries stay as they were, e.g.
		// "3.5" with dataType "Integer" stays the string "3.5".
		switch (this.uiType == null ? "" : this.uiType) {
			case "Slider":
				// Replacing the value of a key that already exists is not a structural change to a
				// HashMap, so it does not break this keySet iteration.
				for (String key: this.range.keySet()) {
					Object value = this.range.get(key);
					if (value != null) {
						switch (this.dataType) {
							case "Integer":
								try {
									this.range.put(key, Integer.parseInt(value.toString()));
								} catch (NumberFormatException e) {
									if (value.toString().equals("")) {
										logger.warn("Unable to convert Range " + key + " to Integer: " + e.getLocalizedMessage());
									}
								}
								break;
							case "Double":
								try {
									this.range.put(key, Double.parseDouble(value.toString()));
								} catch (NumberFormatException e) {
									if (value.toString().equals("")) {
										logger.warn("Unable to convert Range " + key + " to Double: " + e.getLocalizedMessage());
									}
								}
								break;
						}
					}
				}
				break;
		}
		return this.range;
	}

	public void setRange(HashMap<String, Object> range) {
		this.range = range;
	}

	public List<JsonSetting> getChildren() {
		return this.children;
	}

	/**
	 * A null list is replaced by an empty list stored in the field, so this getter never returns
	 * null.
	 */
	public List<HashMap<String, Object>> getAllowedValues() {
		if (this.allowedValues == null) {
			this.allowedValues = new ArrayList<>();
		}
		// For Combo and Radio, each entry's "value" is rewritten in place, so reading changes the
		// stored list.
		switch (this.uiType == null ? "" : this.uiType) {
			case "Combo":
			case "Radio":
				for (HashMap<String, Object> allowedValue: this.allowedValues) {
					Object value = allowedValue.get("value");
					if (value != null) {
						// A "Combo" or "Radio" entry with a non-null value needs a non-null
						// dataType, since switching on null throws. Under "String" each value
						// becomes its toString(), e.g. 5 becomes "5". Other dataTypes leave
						// entries unchanged.
						switch (this.dataType) {
							case "Integer":
								try {
									allowedValue.put("value", Integer.parseInt(value.toString()));
								} catch (NumberFormatException e) {
									if (value.toString().equals("")) {
										logger.warn("Unable to convert Allowed Value to Integer for " + this.key + ": " + e.getLocalizedMessage());
									}
								}
								break;
							case "Double":
								try {
									allowedValue.put("value", Double.parseDouble(value.toString()));
								} catch (NumberFormatException e) {
									if (value.toString().equals("")) {
										logger.warn("Unable to convert Allowed Value to Double for " + this.key + ": " + e.getLocalizedMessage());
									}
								}
								break;
							case "String":
								allowedValue.put("value", value.toString());
								break;
						}
					}
				}
				break;
		}
		return this.allowedValues;
	}

	public void setAllowedValues(List<HashMap<String, Object>> allowedValues) {
		this.allowedValues = allowedValues;
	}

	public void setChildren(List<JsonSetting> children) {
		this.children = children;
	}

	public String getDataType() {
		return this.dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Object getDefaultValue() {
		// Returns a converted copy without changing defaultValue. Any failure, including a null
		// dataType or a non-String under "String", returns the raw value instead. "JsonNode"
		// returns the value as it is, and unknown types return null.
		Object ret = null;
		if (this.defaultValue != null) {
			try {
				switch (this.dataType) {
					case "String":
						ret = (String)this.defaultValue;
						break;
					case "Double":
						ret = Double.parseDouble(this.defaultValue.toString());
						break;
					case "Integer":
						ret = Integer.parseInt(this.defaultValue.toString());
						break;
					case "Date":
						ret = sdfDate.parse(this.defaultValue.toString());
						break;
					case "Boolean":
						ret = this.defaultValue.toString().equalsIgnoreCase("true");
						break;
					case "JsonNode":
						ret = this.defaultValue;
						break;
				}
			} catch (Exception e) {
				if (!this.defaultValue.toString().equals("")) {
					logger.warn("Unable parse DefaultValue for " + this.key + ": " + this.defaultValue + ": " + e.getLocalizedMessage());
				}
				ret = this.defaultValue;
			}
		}
		return ret;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The scalar branch returns a converted value without storing it. Any exception, including a
	 * null array flag, a null dataType or a non-String under "String", lands in the catch and
	 * returns the stored value unchanged. Example: dataType "Integer" with value "42" returns 42,
	 * and with "4x" returns "4x".
	 */
	public Object getValue() {
		Object ret = null;
		if (this.value != null) {
			try {
				if (this.array) {
					ObjectMapper mapper = new ObjectMapper();
					// Each array item must be an object with a "value" field, or the cast or get
					// fails and the unconverted value is returned. Conversion works on a copy, and
					// this.value is replaced only after every item succeeds. Example:
					// [{"value":"7"}] with dataType "Integer" becomes [{"value":7}], while "abc"
					// becomes 0 because asInt falls back to 0. Date items stay text, unlike the
					// scalar branch, which parses them into a Date.
					ArrayNode values = mapper.convertValue(this.value, ArrayNode.class);
					for (JsonNode valueItem: values) {
						switch (this.dataType) {
							case "String":
								((ObjectNode)valueItem).put("value", valueItem.get("value").asText());
								break;
							case "Double":
								((ObjectNode)valueItem).put("value", valueItem.get("value").asDouble());
								break;
							case "Integer":
								((ObjectNode)valueItem).put("value", valueItem.get("value").asInt());
								break;
							case "Date":
								((ObjectNode)valueItem).put("value", valueItem.get("value").asText());
								break;
							case "Boolean":
								((ObjectNode)valueItem).put("value", valueItem.get("value").asBoolean());
								break;
							case "JsonNode":
								break;
						}
					}
					this.value = values;
					ret = this.value;
				} else {
					switch (this.dataType) {
						case "String":
							ret = (String)this.value;
							break;
						case "Double":
							ret = Double.parseDouble(this.value.toString());
							break;
						case "Integer":
							ret = Integer.parseInt(this.value.toString());
							break;
						case "Date":
							ret = sdfDate.parse(this.value.toString());
							break;
						case "Boolean":
							// Anything other than "true", ignoring case, gives false, e.g. "yes"
							// is false.
							ret = this.value.toString().equalsIgnoreCase("true");
							break;
						// A scalar "JsonNode" value is returned as it is, as in an array the items
						// are kept unchanged.
						case "JsonNode":
							ret = this.value;
							break;
					}
				}
			} catch (Exception e) {
				if (!this.value.toString().equals("")) {
					logger.warn("Unable to parse Value for for " + this.key + ": " + this.value + ": " + e.getLocalizedMessage());
				}
				ret = this.value;
			}
		}
		return ret;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUiType() {
		return this.uiType;
	}

	public void setUiType(String uiType) {
		this.uiType = uiType;
	}

	public String getIconCls() {
		return this.iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public Boolean getArray() {
		return this.array;
	}

	public void setArray(Boolean array) {
		this.array = array;
	}

	public Boolean getHidden() {
		return this.hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Boolean getRequired() {
		return this.required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Boolean getLeaf() {
		return this.leaf;
	}

	public void setLeaf(Boolean leaf) {
		this.leaf = leaf;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getCustomClass() {
		return this.customClass;
	}

	public void setCustomClass(String customClass) {
		this.customClass = customClass;
	}
}

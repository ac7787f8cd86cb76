package com.veldeza.common.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Replaces an exported value with value when it compares to compareValue by operation (eq, lt,
 * gt, le, ge, contains, startsWith, regexp...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportProfileFieldOperation {

	/**
	 * All three are plain strings read from the profile JSON. No operation name is validated when
	 * reading.
	 */
	private String operation;

	private String compareValue;

	private String value;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(String compareValue) {
		this.compareValue = compareValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

package com.veldeza.common.enums;

/**
 * Kinds of definition settings and the prefix their keys start with.
 */
public enum SettingTypeEnum {
	BILLING("billing-setting"),
	SUPPLIER("supplier-setting"),
	COURIER("courier-setting");

	private final String basePrefix;

	SettingTypeEnum(String basePrefix) {
		this.basePrefix = basePrefix;
	}

	public String getBasePrefix() {
		return basePrefix;
	}

	/**
	 * Key of a property: base prefix, lower-cased code, section prefix and property key joined by "-".
	 */
	public String buildPropertyKey(String code, SettingSectionEnum section, SettingPropertyEnum property) {
		// For example SUPPLIER, "Esprinet", API and CONTEXT give
		// supplier-setting-esprinet-api-context. A null code throws NullPointerException.
		return basePrefix + "-" + code.toLowerCase() + "-" + section.getFieldPrefix() + "-" + property.getKey();
	}
}

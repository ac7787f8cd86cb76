/*
 * Each provider has a lower-case code and an immutable section-to-properties map built with
 * Map.of, which hasProperty reads and buildPropertyKey pairs with the code.
 */
package com.veldeza.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Billing providers with the definition properties each one uses, per section.
 */
public enum SettingBillingEnum {
	FATTURA_PRO("fatturapro", Map.of(
			SettingSectionEnum.GENERAL, Arrays.asList(SettingPropertyEnum.EXCLUDE_BILLED),
			SettingSectionEnum.API_SECTION, Arrays.asList(SettingPropertyEnum.API_KEY, SettingPropertyEnum.PASSWORD,
					SettingPropertyEnum.NUMERATION, SettingPropertyEnum.REFERENCE)));

	private final String code;
	private final Map<SettingSectionEnum, List<SettingPropertyEnum>> properties;

	SettingBillingEnum(String code, Map<SettingSectionEnum, List<SettingPropertyEnum>> properties) {
		this.code = code;
		this.properties = properties;
	}

	public String getCode() {
		return code;
	}

	/**
	 * A section missing from the map gives false rather than an error. For example, GENERAL with
	 * API_KEY is false because GENERAL lists only EXCLUDE_BILLED.
	 */
	public boolean hasProperty(SettingSectionEnum section, SettingPropertyEnum property) {
		List<SettingPropertyEnum> l = properties.get(section);
		return l != null && l.contains(property);
	}

	/**
	 * Delegates to the billing setting type, so API_SECTION with API_KEY yields
	 * billing-setting-<code>-api-api-key, since API_SECTION's prefix is api.
	 */
	public String buildPropertyKey(SettingSectionEnum section, SettingPropertyEnum property) {
		return SettingTypeEnum.BILLING.buildPropertyKey(code, section, property);
	}
}

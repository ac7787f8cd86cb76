/*
 * Builds an ordered section-to-properties map for each known supplier from a table of rows, and
 * answers section and property lookups by supplier code. Unknown codes fall back to a fixed
 * default section list. Key building goes through the supplier setting type, so every key starts
 * with supplier-setting.
 */
package com.veldeza.common.enums;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppliers whose definition layout is known: the sections and the properties of each. Other
 * supplier codes use every section and every property.
 */
public enum SettingSupplierEnum {
	SUPPLIER_ESPRINET("esprinet", new Object[][] {
			{ SettingSectionEnum.GENERAL, SettingPropertyEnum.NAME, SettingPropertyEnum.AUTOMATIC_MANAGEMENT },
			{ SettingSectionEnum.API, SettingPropertyEnum.CONTEXT, SettingPropertyEnum.CUSTOMER_CODE },
			{ SettingSectionEnum.EXTRA_INFO, SettingPropertyEnum.USE_CUSTOM_SHIPPERS } });

	private static final List<SettingSectionEnum> DEFAULT_SECTIONS = Arrays.asList(SettingSectionEnum.GENERAL,
			SettingSectionEnum.FTP, SettingSectionEnum.UPLOAD_FTP, SettingSectionEnum.API, SettingSectionEnum.BILLING,
			SettingSectionEnum.EXTRA_INFO);

	private final String code;
	/**
	 * LinkedHashMap keeps rows in declaration order, which getSections hands back.
	 */
	private final Map<SettingSectionEnum, List<SettingPropertyEnum>> properties = new LinkedHashMap<>();

	SettingSupplierEnum(String code, Object[][] sections) {
		this.code = code;
		// Each row holds its section first and its properties after it. A row with only a section
		// gets an empty list, and a repeated section overwrites the earlier row.
		for (Object[] s : sections) {
			SettingPropertyEnum[] p = new SettingPropertyEnum[s.length - 1];
			System.arraycopy(s, 1, p, 0, p.length);
			properties.put((SettingSectionEnum) s[0], Arrays.asList(p));
		}
	}

	public String getCode() {
		return code;
	}

	public List<SettingSectionEnum> getSections() {
		// List.copyOf returns an unmodifiable snapshot, so callers can't change the stored section
		// order.
		return List.copyOf(properties.keySet());
	}

	public List<SettingPropertyEnum> getProperties(SettingSectionEnum section) {
		// Returns null for a section this supplier has no row for, such as FTP here.
		return properties.get(section);
	}

	public String buildPropertyKey(SettingSectionEnum section, SettingPropertyEnum property) {
		return buildPropertyKey(code, section, property);
	}

	public static SettingTypeEnum getBaseType() {
		return SettingTypeEnum.SUPPLIER;
	}

	public static SettingSupplierEnum fromCode(String code) {
		for (SettingSupplierEnum s : values()) {
			if (s.code.equalsIgnoreCase(code)) {
				return s;
			}
		}
		return null;
	}

	public static List<SettingSectionEnum> getSupplierSections(String code) {
		SettingSupplierEnum s = fromCode(code);
		// A null or unknown code, compared case-insensitively, gets DEFAULT_SECTIONS instead of
		// null.
		return s != null ? s.getSections() : DEFAULT_SECTIONS;
	}

	/**
	 * Null when the supplier or section has no known property list.
	 */
	public static List<SettingPropertyEnum> getProperties(String code, SettingSectionEnum section) {
		SettingSupplierEnum s = fromCode(code);
		return s != null ? s.getProperties(section) : null;
	}

	public static String buildPropertyKey(String code, SettingSectionEnum section, SettingPropertyEnum property) {
		return getBaseType().buildPropertyKey(code, section, property);
	}
}

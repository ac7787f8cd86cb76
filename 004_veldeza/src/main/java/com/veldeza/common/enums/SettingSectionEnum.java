package com.veldeza.common.enums;

/**
 * Sections of a definition setting; the field prefix is the key part after the entity code.
 */
public enum SettingSectionEnum {
	GENERAL("general"),
	API("api"),
	/**
	 * Shares the "api" prefix with API, so both build identical keys.
	 */
	API_SECTION("api"),
	FTP("ftp"),
	UPLOAD_FTP("upload-ftp"),
	BILLING("billing"),
	EXTRA_INFO("extra-info");

	private final String fieldPrefix;

	SettingSectionEnum(String fieldPrefix) {
		this.fieldPrefix = fieldPrefix;
	}

	public String getFieldPrefix() {
		return fieldPrefix;
	}
}

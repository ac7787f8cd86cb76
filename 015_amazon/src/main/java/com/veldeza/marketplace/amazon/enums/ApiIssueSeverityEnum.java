/*
 * Severity levels for issues, declared from ERROR down to INFO.
 */
package com.veldeza.marketplace.amazon.enums;

public enum ApiIssueSeverityEnum {
	ERROR,
	WARNING,
	INFO
}

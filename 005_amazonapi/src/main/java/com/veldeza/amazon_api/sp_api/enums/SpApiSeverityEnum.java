/*
 * Three severity levels, ERROR, WARNING and INFO, carrying no extra data.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum SpApiSeverityEnum {
    ERROR, WARNING, INFO;
}

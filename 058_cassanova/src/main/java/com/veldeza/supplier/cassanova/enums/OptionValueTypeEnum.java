package com.veldeza.supplier.cassanova.enums;

/**
 * Cassanova option value type.
 *
 */
public enum OptionValueTypeEnum {
    /**
     * Deserialized by constant name; an unknown value in the JSON fails parsing.
     */
    POSITIVE,
    NEGATIVE,
    NEUTRAL
}

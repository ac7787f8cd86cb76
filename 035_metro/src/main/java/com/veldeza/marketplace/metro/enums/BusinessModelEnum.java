package com.veldeza.marketplace.metro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Modello di business
 */
public enum BusinessModelEnum {
    /**
     * Codice di default
     */
    none("", null),

    /**
     * Business model B2B e B2C
     */
    B2B_B2C("B2B/B2C", 1),

    /**
     * Business model B2B
     */
    B2B("B2B", 2);

    //region Variabili di istanza

    /**
     * Codice metro del business model
     */
    private final String code;

    /**
     * Varianti del codice interno
     */
    private final Integer value;

    //endregion

    //region Costruttori

    BusinessModelEnum(String code, Integer value) {
        this.code = code;
        this.value = value;
    }

    //endregion

    //region Overriders

    @JsonValue
    public String getCode() { return code;}

    @JsonCreator
    public static BusinessModelEnum fromValue(Object value) {
        // A missing value maps to none rather than null, so callers always get a constant.
        if (value == null)
            return BusinessModelEnum.none;
        else if (value instanceof Integer) {
            // Integers match the internal value; none has a null value and is skipped, so no
            // number maps to it through this branch.
            int intValue = (int)value;
            for (BusinessModelEnum e : BusinessModelEnum.values()) {
                if (e.value != null && e.value == intValue) {
                    return e;
                }
            }
        } else if (value instanceof String) {
            String strValue = (String)value;
            for (BusinessModelEnum e : BusinessModelEnum.values()) {
                // Strings match the code ignoring case, so "b2b" gives B2B; an empty string
                // matches none.
                if (e.code.equalsIgnoreCase(strValue)) {
                    return e;
                }
            }
        }

        // Unknown numbers, strings and other types all fall back to none.
        return BusinessModelEnum.none;
    }

    //endregion
}

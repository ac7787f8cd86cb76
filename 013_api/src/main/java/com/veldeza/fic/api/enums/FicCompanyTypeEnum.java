/*
 * Maps company kind strings in JSON to constants in both directions through Jackson.
 */
package com.veldeza.fic.api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FicCompanyTypeEnum {

    accountant("accountant"),
    company("company");


    private final String code;

    FicCompanyTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Compares case-insensitively; an unknown or null code returns null rather than throwing.
     */
    @JsonCreator
    public static FicCompanyTypeEnum fromCode(String code) {
        for (FicCompanyTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

}

/*
 * Maps the two account activation states to their lowercase wire strings for Jackson:
 * getDescription is written out, and fromDescription reads a string back.
 */
package com.veldeza.marketplace.scaboo.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ActivationStatusEnum {

    UNSUSPENDED("unsuspended"),
    SUSPENDED("suspended");
    private final String description;

    ActivationStatusEnum(String description) {
        this.description = description;
    }

    @JsonCreator
    public static ActivationStatusEnum fromDescription(String s) {
        for (ActivationStatusEnum e : values()) {
            if (e.description.equalsIgnoreCase(s)) {
                return e;
            }
        }
        return null;
    }

    @JsonValue
    public String getDescription() {
        return description;
    }

}

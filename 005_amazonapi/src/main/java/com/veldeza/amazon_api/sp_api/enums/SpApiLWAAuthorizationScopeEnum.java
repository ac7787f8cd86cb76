/*
 * Holds three scope strings of the form sellingpartnerapi::..., exposed both as a public field and
 * through getValue for JSON.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiLWAAuthorizationScopeEnum {
    SCOPE_NOTIFICATIONS_API("sellingpartnerapi::notifications"),
    SCOPE_MIGRATION_API("sellingpartnerapi::migration"),
    CLIENT_SECRET_ROTATION("sellingpartnerapi::client_credential:rotation");

    /**
     * Public and final, so callers can read it directly.
     */
    public final String value;

    SpApiLWAAuthorizationScopeEnum(String value) {
        this.value = value;
    }

    @JsonCreator
    public static SpApiLWAAuthorizationScopeEnum fromValue(String s) {
        for (SpApiLWAAuthorizationScopeEnum e : SpApiLWAAuthorizationScopeEnum.values()) {
            // Case-insensitive lookup in declaration order; null or an unknown scope returns null.
            if (e.value.equalsIgnoreCase(s)) {
                return e;
            }
        }
        return null;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}

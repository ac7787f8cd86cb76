/*
 * Access levels whose suffix is appended to a resource name to form an OAuth scope string.
 */
package com.veldeza.fic.api.enums;

public enum OAuthScopeLevelEnum {

    read(":r"),
    full_write(":a"),

    ;

    private final String suffix;

    OAuthScopeLevelEnum(String suffix)
    {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}

/*
 * Names the default settings for an export profile. Each constant pairs a lookup key with a
 * default value.
 */
package com.veldeza.company.ws.enums;

public enum DashboardOrderDefaultSettingEnum {

    TABULATION_TEXT_DELIMITER("export-profile-default-tabulation-text-delimiter", false),
    TEXT_DELIMITER("export-profile-default-text-delimiter", ";");

    private final String key;
    /**
     * The value is typed Object because the constants hold a Boolean and a String, so callers must
     * cast according to the constant.
     */
    private final Object defaultValue;

    private DashboardOrderDefaultSettingEnum(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Matches keys case-insensitively; an unknown or null key returns null rather than throwing.
     */
    public static DashboardOrderDefaultSettingEnum fromKey(String key) {

        for (DashboardOrderDefaultSettingEnum e : values()) {
            if (e.getKey().equalsIgnoreCase(key))
                return e;
        }

        return null;
    }

    /*
     * getters
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }
}

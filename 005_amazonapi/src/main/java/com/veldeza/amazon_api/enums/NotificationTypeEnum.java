/*
 * Pairs each notification kind with its notification type string and a version string. Both
 * constants carry the same version value.
 */
package com.veldeza.amazon_api.enums;

public enum NotificationTypeEnum {
    clientSecretExpiration("APPLICATION_OAUTH_CLIENT_SECRET_EXPIRY","2023-11-30"),
    newClientSecret("APPLICATION_OAUTH_CLIENT_NEW_SECRET","2023-11-30");

    private final String value;
    private  final String version;

    public String getValue() {
        return value;
    }
    public String getVersion() {
        return version;
    }

    NotificationTypeEnum(String value,String version) {
        this.value = value;
        this.version = version;
    }
}

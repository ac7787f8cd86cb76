/*
 * Holds a fixed table of two sales channels, each tying a channel code to a second short code, a
 * locale tag and a site URL. fromChannelCode maps a code back to its constant.
 */
package com.veldeza.marketplace.carrefour.enums;

public enum CarrefourChannelEnum {
    CFFR("CarrefourFR", "001", "fr", "https://www.carrefour.fr"),
    CFES("CarrefourES", "002", "es", "https://www.carrefour.es");

    private final String channelCode;
    private final String cfChannelCode;
    private final String locale;
    private final String url;

    private CarrefourChannelEnum(String channel_code, String cfChannelCode, String locale, String url) {
        this.channelCode = channel_code;
        this.cfChannelCode = cfChannelCode;
        this.locale = locale;
        this.url = url;
    }

    public String getChannelCode() {
        return channelCode;
    }

    /**
     * Matching ignores case, so "carrefourfr" gives CFFR. An unknown code returns null, and so
     * does a null argument, because equalsIgnoreCase(null) is false.
     */
    public static CarrefourChannelEnum fromChannelCode(String code) {
        for (CarrefourChannelEnum e : CarrefourChannelEnum.values()) {
            if (e.channelCode.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }

    public String getCfChannelCode() {
        return cfChannelCode;
    }

    public String getLocale() {
        return locale;
    }

    public String getUrl() {
        return url;
    }
}

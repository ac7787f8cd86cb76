/*
 * Ties each channel to a channel name, a three-digit code string and a language locale, and looks
 * constants up by channel name.
 */
package com.veldeza.marketplace.leroymerlin.enums;

public enum LeroyMerlinChannelEnum {
    LMFR("LeroyMerlinFR", "001", "fr"),
    LMIT("LeroyMerlinIT", "005", "it"),
    /**
     * BMFR shares locale "fr" with LMFR, so a locale does not identify a single channel.
     */
    BMFR("LeroyMerlinBMFR", "014", "fr"),
    LMES("LeroyMerlinES", "002", "es"),
    LMPT("LeroyMerlinPT", "003", "pt"),
    LMPL("LeroyMerlinPL", "006", "pl");

    private final String channelCode;
    private final String lmChannelCode;
    private final String locale;

    LeroyMerlinChannelEnum(String channel_code, String lmChannelCode, String locale) {
        this.channelCode = channel_code;
        this.lmChannelCode = lmChannelCode;
        this.locale = locale;
    }

    public String getChannelCode() {
        return channelCode;
    }

    /**
     * Linear scan ignoring case, so "leroymerlinit" returns LMIT; an unknown or null code returns
     * null instead of throwing.
     */
    public static LeroyMerlinChannelEnum fromChannelCode(String code) {
        for (LeroyMerlinChannelEnum e : values()) {
            if (e.channelCode.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }

    public String getLmChannelCode() {
        return this.lmChannelCode;
    }

    public String getLocale() {
        return this.locale;
    }
}

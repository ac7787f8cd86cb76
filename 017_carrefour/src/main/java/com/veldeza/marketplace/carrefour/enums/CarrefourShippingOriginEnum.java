/*
 * Holds a closed set of two-letter country codes accepted as shipping origins, with a string check
 * against them.
 */
package com.veldeza.marketplace.carrefour.enums;

public enum CarrefourShippingOriginEnum {
    DE,
    AD,
    AT,
    BE,
    BG,
    CY,
    HR,
    DK,
    ES,
    EE,
    FI,
    FR,
    GR,
    HU,
    IE,
    IS,
    IT,
    LV,
    LI,
    LT,
    LU,
    MK,
    MT,
    MD,
    MC,
    NO,
    NL,
    PL,
    PT,
    CZ,
    RO,
    GB,
    SK,
    SI,
    CH,
    SE,
    UA,
    SM,
    IC,
    AL;

    public static boolean isValidShippingOrigin(String origin) {
        try {
            // Uppercasing first lets "fr" pass. Unknown codes and null input both throw here, and
            // the catch turns that into false.
            CarrefourShippingOriginEnum.valueOf(origin.toUpperCase());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

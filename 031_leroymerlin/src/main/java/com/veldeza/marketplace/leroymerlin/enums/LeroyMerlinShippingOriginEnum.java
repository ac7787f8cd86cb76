package com.veldeza.marketplace.leroymerlin.enums;

public enum LeroyMerlinShippingOriginEnum {
    DE, // Germany
    AD, // Andorra
    AT, // Austria
    BE, // Belgium
    BG, // Bulgaria
    CY, // Cyprus
    HR, // Croatia
    DK, // Denmark
    ES, // Spain
    EE, // Estonia
    FI, // Finland
    FR, // France
    GR, // Greece
    HU, // Hungary
    IE, // Ireland
    IS, // Iceland
    IT, // Italy
    LV, // Latvia
    LI, // Liechtenstein
    LT, // Lithuania
    LU, // Luxembourg
    MK, // Macedonia, The Former Yugoslav Republic
    MT, // Malta
    MD, // Moldova
    MC, // Monaco
    NO, // Norway
    NL, // The Netherlands
    PL, // Poland
    PT, // Portugal
    CZ, // Czech Republic
    RO, // Romania
    GB, // United Kingdom
    SK, // Slovakia
    SI, // Slovenia
    CH, // Switzerland
    SE, // Sweden
    UA, // Ukraine
    SM, // San Marino
    IC, // Canary Islands / Spain
    AL; // Albania

    /**
     * Accepts only a name of a constant, in any letter case, such as "fr" or "Ic".
     */
    public static boolean isValidShippingOrigin(String origin){
        // Catching Exception also covers a null origin, whose toUpperCase throws
        // NullPointerException, so null yields false instead of an exception.
        try {
            valueOf(origin.toUpperCase());
            return true;
        } catch (Exception ex){
            return false;
        }
    }
}

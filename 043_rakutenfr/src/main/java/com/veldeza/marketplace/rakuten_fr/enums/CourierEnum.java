/*
 * Fixed list of carriers, each pairing a marketplace code with an integer flag and a
 * mandatory-tracking-URL flag. Callers find a carrier by code in one of two ways: a
 * case-insensitive linear scan, or a map built fresh on every call with exact-case keys.
 */
package com.veldeza.marketplace.rakuten_fr.enums;

import java.util.HashMap;
import java.util.Map;

public enum CourierEnum {
    /**
     * The leading underscore is needed because a Java identifier cannot start with a digit; the
     * code "4PX" keeps the real spelling.
     */
    _4PX("4PX", 0, false),
    AUTRE("Autre", 0, true),
    B2C_EUROPE("B2C Europe", 0, false),
    BLUECARE("Bluecare", 0, false),
    BPOST("Bpost", 0, false),
    CHINA_EMS("China EMS", 0, false),
    CHINA_POST("China Post", 0, false),
    CHRONOPOST("CHRONOPOST", 1, false),
    CNE_EXPRESS("CNE Express", 0, false),
    COLIS_PRIVE("Colis Prive", 0, false),
    COLISSIMO("Colissimo", 0, false),
    CONTINENTAL("Continental", 0, false),
    COURRIER_SUIVI("Courrier Suivi", 0, false),
    CUBYN("Cubyn", 0, false),
    DHL("DHL", 0, false),
    DPD("DPD", 0, false),
    DPD_GERMANY("DPD Germany", 0, false),
    DPD_UK("DPD UK", 0, false),
    EXAPAQ("Exapaq", 0, false),
    FEDEX("Fedex", 0, false),
    FRANCE_EXPRESS("France Express", 0, false),
    GEODIS("Geodis", 0, false),
    GLS("GLS", 0, false),
    GLS_ITALY("GLS-ITALY", 0, false),
    HONG_KONG_POST("Hong Kong Post", 0, false),
    KIALA("Kiala", 0, false),
    MONDIAL_RELAY("Mondial Relay", 0, false),
    MONDIAL_RELAY_PRÉPAYÉ("Mondial Relay prépayé", 1, false),
    POSTNL_INTERNATIONAL("PostNL International", 0, false),
    ROYAL_MAIL("Royal Mail", 0, false),
    SF_EXPRESS("S.F. Express", 0, false),
    SFC_SERVICE("SFC Service", 0, false),
    SINGAPORE_POST("Singapore Post", 0, false),
    SO_COLISSIMO("So Colissimo", 1, false),
    SWISS_POST("Swiss Post", 0, false),
    TATEX("Tatex", 0, false),
    TNT("TNT", 0, false),
    TRACKYOURPARCEL("TrackYourParcel", 0, false),
    UPS("UPS", 0, false),
    WEDO_LOGISTICS("WeDo Logistics", 0, false),
    YUN_EXPRESS("Yun Express", 0, false);

    /**
     * Only 0 or 1 appears; CHRONOPOST, MONDIAL_RELAY_PRÉPAYÉ and SO_COLISSIMO carry 1.
     */
    private int trackingNumber;
    private String mpCode;
    /**
     * AUTRE is the only constant that sets this to true.
     */
    private boolean isTrackingUrlMandatory;

    CourierEnum(String mpCode, int trackingNumber, boolean isTrackingUrlMandatory) {
        this.mpCode = mpCode;
        this.trackingNumber = trackingNumber;
        this.isTrackingUrlMandatory = isTrackingUrlMandatory;
    }

    /**
     * Whole-string, case-insensitive match, so "colissimo" yields COLISSIMO and never
     * SO_COLISSIMO. An unmatched code returns null, and a null code throws NullPointerException
     * from compareToIgnoreCase.
     */
    public static CourierEnum fromCode(String code) {
        for(CourierEnum e : values()) {
            if(e.mpCode.compareToIgnoreCase(code) == 0){
                return e;
            }
        }
        return null;
    }

    /**
     * All codes are distinct, so no entry overwrites another. Lookups are case-sensitive here:
     * get("dhl") returns null, while fromCode("dhl") returns DHL.
     */
    public static Map<String, CourierEnum> getMap(){
        Map<String, CourierEnum> retval = new HashMap<>();
        for(CourierEnum e : values()) {
            retval.put(e.mpCode, e);
        }
        return retval;
    }

    public int getTrackingNumber() {
        return trackingNumber;
    }

    public String getMpCode() {
        return mpCode;
    }

    public boolean isTrackingUrlMandatory() {
        return isTrackingUrlMandatory;
    }
}

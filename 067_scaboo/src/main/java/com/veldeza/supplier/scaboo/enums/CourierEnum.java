/*
 * Maps each courier to a numeric code, a display name and a second code string, srCode. Jackson
 * writes a courier as its int code and reads it back through fromCode, while fromName looks a
 * courier up by display name. Every lookup scans the constants in declaration order and returns
 * null when nothing matches.
 */
package com.veldeza.supplier.scaboo.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum CourierEnum {
    FEDEX(1, "FedEx", "FEDEX"),
    UPS(2, "UPS", "UPS"),
    DHL(3, "DHL", "DHL"),
    /**
     * srCode is not always the display name: here it is BARTOLINI1, and it also differs for
     * POSTE_ITALIANE, NEXIVE and VT_NEXT_DAY_DELIVERY, so callers that need that string must use
     * getSrCode.
     */
    BARTOLINI(4, "Bartolini", "BARTOLINI1"),
    POSTE_ITALIANE(5, "Poste Italiane", "POSTE_ITALIANE_CRONO"),
    GLS_ITALY(6, "GLS Italy", "GLS"),
    SDA(7, "SDA","SDA"),
    ASENDIA(8, "Asendia", "Asendia"),
    SGT(9, "SGT", "SGT"),
    OLIMPIA(10, "Olimpia", "Olimpia"),
    FERCAM(11, "Fercam", "Fercam"),
    SAIL_POST(12, "SailPost", "SailPost"),
    DPD(13, "DPD", "DPD"),
    COLISSIMO(14, "Colissimo", "Colissimo"),
    RUSSIAN_POST(15, "Russian Post", "Russian Post"),
    DEUTSCHE_POST(16, "Deutsche Post", "Deutsche Post"),
    USPS(17, "USPS", "USPS"),
    ROYAL_MAIL(18, "Royal Mail", "Royal Mail"),
    PARCEL_FORCE(19, "ParcelForce", "ParcelForce"),
    SPEEDY(20, "Speedy", "Speedy"),
    ERMIS(21, "Ermis", "Ermis"),
    NEXIVE(22, "Nexive", "NEXIVE_REG"),
    FASTWAY(23, "Fastway", "Fastway"),
    HONG_KONG_POST(24, "Hong Kong Post", "Hong Kong Post"),
    SWISS_POST(25, "Swiss Post", "Swiss Post"),
    AUSTRALIA_POST(26, "Australia Post", "Australia Post"),
    ARAMEX(27, "Aramex", "Aramex"),
    SPRING(28, "Spring", "Spring"),
    HERMES(29, "Hermes", "Hermes"),
    IN_POST(30, "InPost", "InPost"),
    IMEX(31, "IMEX", "IMEX"),
    AWS(32, "AWS", "AWS"),
    E_BOOST(33, "eBoost", "EBOOST"),
    MBE(34, "MBE", "MBE"),
    TNT(35, "TNT", "TNT"),
    CHRONOPOST(36, "Chronopost", "Chronopost"),
    AMAZON_LOGISTIC(37, "AMAZON_LOGISTIC", "AMAZON_LOGISTIC"),
    ARCESE(38, "Arcese", "Arcese"),
    MILKMAN(39, "MILKMAN", "MILKMAN"),
    ZUST(40, "ZUST", "ZUST"),
    SKYNET(41, "SkyNet", "SkyNet"),
    LICCARDI_EXPRESS(42, "Liccardi Express", "LICCARDI_EXPRESS"),
    ARCO_SPEDIZIONI(43, "Arco Spedizioni", "ARCO_SPEDIZIONI"),
    VT_NEXT_DAY_DELIVERY(44, "VT Next-Day Delivery", "VT NEXT-DAY DELIVERY");

    /**
     * Codes run from 1 to 44 with no repeats, which lets fromCode find at most one match; a new
     * constant needs a fresh code.
     */
    private int code;
    private String name;
    private String srCode;

    CourierEnum(int code, String name, String srCode) {
        this.code = code;
        this.name = name;
        this.srCode = srCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares case-insensitively against the display name, not the constant name, so "poste
     * italiane" finds POSTE_ITALIANE but "POSTE_ITALIANE" does not; a null argument matches
     * nothing.
     */
    public static CourierEnum fromName(String c) {
        for (CourierEnum e : CourierEnum.values())
            if (e.name.equalsIgnoreCase(c))
                return e;

        return null;
    }

    /**
     * An int outside 1 to 44 in incoming JSON gives null rather than an error.
     */
    @JsonCreator
    public static CourierEnum fromCode(int code) {
        for (CourierEnum e : CourierEnum.values())
            if (code == e.code)
                return e;

        return null;
    }

    @JsonValue
    public int getCode() {
        return code;
    }

    public String getSrCode() {
        return srCode;
    }
}

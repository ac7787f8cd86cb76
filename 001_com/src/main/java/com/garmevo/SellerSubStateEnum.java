package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerSubStateEnum.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;simpleType name="SellerSubStateEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Holidays"/>
 *     &lt;enumeration value="ActiveSeller"/>
 *     &lt;enumeration value="BannedSeller"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "SellerSubStateEnum")
@XmlEnum
public enum SellerSubStateEnum {

    @XmlEnumValue("Holidays")
    HOLIDAYS("Holidays"),
    @XmlEnumValue("ActiveSeller")
    ACTIVE_SELLER("ActiveSeller"),
    @XmlEnumValue("BannedSeller")
    BANNED_SELLER("BannedSeller");
    /**
     * Holds the exact schema string. It must stay equal to the XmlEnumValue of each constant.
     */
    private final String value;

    SellerSubStateEnum(String v) {
        value = v;
    }

    /**
     * Exact, case-sensitive match. For example, "ActiveSeller" maps to ACTIVE_SELLER, while
     * "activeseller" throws.
     */
    public static SellerSubStateEnum fromValue(String v) {
        for (SellerSubStateEnum c : SellerSubStateEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Also reached for null input, since equals(null) is always false.
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return value;
    }

}

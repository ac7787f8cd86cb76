package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerStateEnum.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;simpleType name="SellerStateEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Activated"/>
 *     &lt;enumeration value="Deactivated"/>
 *     &lt;enumeration value="PutOnNotice"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "SellerStateEnum")
@XmlEnum
public enum SellerStateEnum {

    @XmlEnumValue("Activated")
    ACTIVATED("Activated"),
    @XmlEnumValue("Deactivated")
    DEACTIVATED("Deactivated"),
    @XmlEnumValue("PutOnNotice")
    PUT_ON_NOTICE("PutOnNotice");
    /**
     * Holds the exact schema string. It must stay equal to the XmlEnumValue of each constant.
     */
    private final String value;

    SellerStateEnum(String v) {
        value = v;
    }

    /**
     * Exact, case-sensitive match. For example, "PutOnNotice" maps to PUT_ON_NOTICE, while
     * "PUT_ON_NOTICE" throws.
     */
    public static SellerStateEnum fromValue(String v) {
        for (SellerStateEnum c : SellerStateEnum.values()) {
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

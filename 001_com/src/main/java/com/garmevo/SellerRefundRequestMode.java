package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerRefundRequestMode.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;simpleType name="SellerRefundRequestMode">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Claim"/>
 *     &lt;enumeration value="Retraction"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "SellerRefundRequestMode")
@XmlEnum
public enum SellerRefundRequestMode {

    @XmlEnumValue("Claim")
    CLAIM("Claim"),
    @XmlEnumValue("Retraction")
    RETRACTION("Retraction");
    /**
     * Holds the exact schema string. fromValue and value() use it, so it must match the
     * XmlEnumValue above.
     */
    private final String value;

    SellerRefundRequestMode(String v) {
        value = v;
    }

    /**
     * Match is exact and case-sensitive. For example, "claim" is not matched.
     */
    public static SellerRefundRequestMode fromValue(String v) {
        for (SellerRefundRequestMode c : SellerRefundRequestMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any unmatched string, including null, ends in this exception, since equals(null) is
        // always false.
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return value;
    }

}

/*
 * Maps claim-type strings to constants whose Java names differ from their wire text. For example,
 * PRODUCT_DAMAGED is written as "ProductDamaged".
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ClaimType")
@XmlEnum
public enum ClaimType {

    @XmlEnumValue("Information")
    INFORMATION("Information"),
    @XmlEnumValue("ProductNotReceived")
    PRODUCT_NOT_RECEIVED("ProductNotReceived"),
    @XmlEnumValue("ProductDamaged")
    PRODUCT_DAMAGED("ProductDamaged"),
    @XmlEnumValue("ProductNotCompliant")
    PRODUCT_NOT_COMPLIANT("ProductNotCompliant"),
    @XmlEnumValue("Retraction")
    RETRACTION("Retraction"),
    @XmlEnumValue("Other")
    OTHER("Other");
    private final String value;

    ClaimType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the wire text, not the constant name. fromValue("ProductDamaged") returns
     * PRODUCT_DAMAGED, while fromValue("PRODUCT_DAMAGED") throws, and so does null, since
     * equals(null) is false for each value.
     */
    public static ClaimType fromValue(String v) {
        for (ClaimType c: ClaimType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

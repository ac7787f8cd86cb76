/*
 * Maps the civility strings to constants. value() gives the wire text, and fromValue compares each
 * constant's text with case-sensitive equals.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Civility")
@XmlEnum
public enum Civility {

    @XmlEnumValue("MR")
    MR("MR"),
    @XmlEnumValue("MRS")
    MRS("MRS"),
    @XmlEnumValue("MISS")
    MISS("MISS");
    private final String value;

    Civility(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan over the three constants. For example, "MRS" gives MRS, while "Mrs" or null
     * throws IllegalArgumentException carrying the input.
     */
    public static Civility fromValue(String v) {
        for (Civility c: Civility.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

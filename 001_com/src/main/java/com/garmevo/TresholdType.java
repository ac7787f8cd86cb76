/*
 * Maps the two XML enumeration strings to enum constants and back, with value() for writing and
 * fromValue for reading.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TresholdType")
@XmlEnum
public enum TresholdType {

    @XmlEnumValue("ThresholdMin")
    THRESHOLD_MIN("ThresholdMin"),
    @XmlEnumValue("ThresholdMax")
    THRESHOLD_MAX("ThresholdMax");
    private final String value;

    TresholdType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TresholdType fromValue(String v) {
        for (TresholdType c: TresholdType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Matching is exact and case-sensitive, so any other string, null included, ends here and
        // throws with that string as its message.
        throw new IllegalArgumentException(v);
    }

}

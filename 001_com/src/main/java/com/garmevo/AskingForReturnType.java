/*
 * Maps the schema's two AskingForReturnType strings to enum constants and back; value() returns
 * the exact XML text, and fromValue matches that text case-sensitively.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AskingForReturnType")
@XmlEnum
public enum AskingForReturnType {

    @XmlEnumValue("AskingForReturn")
    ASKING_FOR_RETURN("AskingForReturn"),
    @XmlEnumValue("AskingForReturnAndRemoval")
    ASKING_FOR_RETURN_AND_REMOVAL("AskingForReturnAndRemoval");
    private final String value;

    AskingForReturnType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static AskingForReturnType fromValue(String v) {
        for (AskingForReturnType c: AskingForReturnType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unmatched or null input lands here and throws; for example, "askingforreturn" fails only
        // on case.
        throw new IllegalArgumentException(v);
    }

}

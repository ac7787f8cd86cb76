/*
 * Maps country strings such as "Fr" to constants, with fromValue doing an exact, case-sensitive
 * match on the wire text.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Constant names are the channel country codes, looked up with valueOf.
 */
@XmlType(name = "Country", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages")
@XmlEnum
public enum Country {

    @XmlEnumValue("Fr")
    FR("Fr"),
    @XmlEnumValue("En")
    EN("En"),
    @XmlEnumValue("De")
    DE("De"),
    @XmlEnumValue("Es")
    ES("Es"),
    @XmlEnumValue("Th")
    TH("Th"),
    @XmlEnumValue("Vi")
    VI("Vi"),
    @XmlEnumValue("NotDefined")
    NOT_DEFINED("NotDefined");
    private final String value;

    Country(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the wire text only. For example, fromValue("Fr") gives FR, fromValue("FR") throws
     * IllegalArgumentException, and valueOf("FR") gives FR.
     */
    public static Country fromValue(String v) {
        for (Country c: Country.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

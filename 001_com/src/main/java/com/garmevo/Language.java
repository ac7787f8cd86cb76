/*
 * Binds an XML enumeration of language codes, where each constant keeps the exact mixed-case text
 * used in XML, such as "Fr" for FR.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Language", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages")
@XmlEnum
public enum Language {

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

    Language(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Searches by XML text, not by constant name, and is case-sensitive. So "fr", "FR" or null
     * match nothing and throw IllegalArgumentException.
     */
    public static Language fromValue(String v) {
        for (Language c: Language.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

/*
 * Binds an XML enumeration with a single constant, EAN, whose XML text is the constant's own name.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IdentifierTypeEnum")
@XmlEnum
public enum IdentifierTypeEnum {

    EAN;

    public String value() {
        return name();
    }

    public static IdentifierTypeEnum fromValue(String v) {
        return valueOf(v);
    }

}

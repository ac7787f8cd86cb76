/*
 * Binds the single XML value "None" of the Authorization type, declared in its own namespace, to
 * NONE; fromValue reverses value().
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Authorization", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages")
@XmlEnum
public enum Authorization {

    @XmlEnumValue("None")
    NONE("None");
    private final String value;

    Authorization(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static Authorization fromValue(String v) {
        for (Authorization c: Authorization.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any other string, including null, throws with the input as its message.
        throw new IllegalArgumentException(v);
    }

}

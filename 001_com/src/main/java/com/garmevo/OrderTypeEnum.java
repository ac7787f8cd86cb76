/*
 * Maps order types to their XML strings for JAXB and, through value() and fromValue, for code,
 * where an unmatched or null string throws IllegalArgumentException.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrderTypeEnum")
@XmlEnum
public enum OrderTypeEnum {

    @XmlEnumValue("IsFulfillment")
    IS_FULFILLMENT("IsFulfillment"),
    MKPFBC("MKPFBC"),
    EXTFBC("EXTFBC"),
    @XmlEnumValue("None")
    NONE("None");
    private final String value;

    OrderTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static OrderTypeEnum fromValue(String v) {
        for (OrderTypeEnum c: OrderTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

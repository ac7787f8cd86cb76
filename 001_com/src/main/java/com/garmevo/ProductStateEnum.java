/*
 * JAXB enum for the product state, new or used, with value() and fromValue() converting to and
 * from the XML text.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProductStateEnum")
@XmlEnum
public enum ProductStateEnum {

    @XmlEnumValue("New")
    NEW("New"),
    @XmlEnumValue("Used")
    USED("Used");
    private final String value;

    ProductStateEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans both constants for an exact match. Any other string, including null, throws
     * IllegalArgumentException.
     */
    public static ProductStateEnum fromValue(String v) {
        for (ProductStateEnum c: ProductStateEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

/*
 * JAXB enum for the product type, standard or variant, keeping each constant's XML text for
 * value() and fromValue().
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProductTypeEnum")
@XmlEnum
public enum ProductTypeEnum {

    @XmlEnumValue("Standard")
    STANDARD("Standard"),
    @XmlEnumValue("Variant")
    VARIANT("Variant");
    private final String value;

    ProductTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The lookup is exact and case-sensitive. "Variant" gives VARIANT, while "variant" or null
     * throws IllegalArgumentException.
     */
    public static ProductTypeEnum fromValue(String v) {
        for (ProductTypeEnum c: ProductTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

/*
 * Lists the packaging units a product can be measured in, as JAXB enum constants. Each constant
 * keeps its XML text, and value() and fromValue() convert between the constant and that text.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProductPackagingUnit")
@XmlEnum
public enum ProductPackagingUnit {

    /**
     * An explicit constant for no unit, distinct from a null field.
     */
    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("Liter")
    LITER("Liter"),
    @XmlEnumValue("Kilogram")
    KILOGRAM("Kilogram"),
    @XmlEnumValue("SquareMeter")
    SQUARE_METER("SquareMeter"),
    @XmlEnumValue("CubicMeter")
    CUBIC_METER("CubicMeter");
    private final String value;

    ProductPackagingUnit(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "SquareMeter" gives SQUARE_METER but "squaremeter"
     * throws IllegalArgumentException. Null throws as well.
     */
    public static ProductPackagingUnit fromValue(String v) {
        for (ProductPackagingUnit c: ProductPackagingUnit.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DiscountType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="DiscountType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="StrikedPrice"/>
 *     &lt;enumeration value="Flash"/>
 *     &lt;enumeration value="Sales"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "DiscountType")
@XmlEnum
public enum DiscountType {

    /**
     * Wire names keep the schema spelling exactly, including "StrikedPrice"; renaming the value
     * breaks matching with the service.
     */
    @XmlEnumValue("StrikedPrice")
    STRIKED_PRICE("StrikedPrice"),
    @XmlEnumValue("Flash")
    FLASH("Flash"),
    @XmlEnumValue("Sales")
    SALES("Sales");
    private final String value;

    DiscountType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The lookup is exact and case-sensitive; an unknown value or null throws
     * IllegalArgumentException.
     */
    public static DiscountType fromValue(String v) {
        for (DiscountType c: DiscountType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

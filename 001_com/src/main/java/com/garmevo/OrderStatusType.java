/*
 * Maps the three order status strings of the XML schema to enum constants and back: JAXB uses the
 * XmlEnumValue text, value() returns the same text, and fromValue() finds the constant for it.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrderStatusType")
@XmlEnum
public enum OrderStatusType {

    @XmlEnumValue("Validated")
    VALIDATED("Validated"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed"),
    @XmlEnumValue("Cancelled")
    CANCELLED("Cancelled");
    private final String value;

    OrderStatusType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Does an exact, case-sensitive scan of values(). An unknown string throws
     * IllegalArgumentException carrying that string, and so does null, since equals(null) is
     * false.
     */
    public static OrderStatusType fromValue(String v) {
        for (OrderStatusType c: OrderStatusType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OfferStateEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="OfferStateEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="WaitingForProductActivation"/>
 *     &lt;enumeration value="Active"/>
 *     &lt;enumeration value="Inactive"/>
 *     &lt;enumeration value="Archived"/>
 *     &lt;enumeration value="Fulfillment"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "OfferStateEnum")
@XmlEnum
public enum OfferStateEnum {

    /**
     * The wire strings must stay the same as the schema enumeration; an unknown string sent by the
     * service cannot be bound to a constant.
     */
    @XmlEnumValue("WaitingForProductActivation")
    WAITING_FOR_PRODUCT_ACTIVATION("WaitingForProductActivation"),
    @XmlEnumValue("Active")
    ACTIVE("Active"),
    @XmlEnumValue("Inactive")
    INACTIVE("Inactive"),
    @XmlEnumValue("Archived")
    ARCHIVED("Archived"),
    @XmlEnumValue("Fulfillment")
    FULFILLMENT("Fulfillment");
    /**
     * Set once in the constructor and never changed.
     */
    private final String value;

    OfferStateEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * An exact, case-sensitive match against the stored strings; for example "active" is not
     * mapped to ACTIVE.
     */
    public static OfferStateEnum fromValue(String v) {
        for (OfferStateEnum c: OfferStateEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached on null or on any string not listed, and the message carries the rejected input.
        throw new IllegalArgumentException(v);
    }

}

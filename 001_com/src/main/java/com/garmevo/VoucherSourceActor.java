package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VoucherSourceActor.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="VoucherSourceActor">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Customer"/>
 *     &lt;enumeration value="CDiscount"/>
 *     &lt;enumeration value="Seller"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "VoucherSourceActor")
@XmlEnum
public enum VoucherSourceActor {


    /**
     * 
     *                         Le client est à l'origine de l'avoir (annulation de sa commande ou demande de retour)
     *                     
     * 
     */
    @XmlEnumValue("Customer")
    CUSTOMER("Customer"),

    /**
     * 
     *                         CDiscount est à l'origine de l'avoir (prise en charge d'un colis perdu par exemple)
     *                     
     * 
     */
    @XmlEnumValue("CDiscount")
    C_DISCOUNT("CDiscount"),

    /**
     * 
     *                         Le marchand est à l'origine de l'avoir (demande d'annulation, colis "Refused" dans un BO Mandat)
     *                     
     * 
     */
    @XmlEnumValue("Seller")
    SELLER("Seller");
    /**
     * The schema literal; note C_DISCOUNT maps to "CDiscount", not to its constant name.
     */
    private final String value;

    VoucherSourceActor(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match against the schema literals; anything else, including null,
     * raises IllegalArgumentException with the given text.
     */
    public static VoucherSourceActor fromValue(String v) {
        for (VoucherSourceActor c: VoucherSourceActor.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

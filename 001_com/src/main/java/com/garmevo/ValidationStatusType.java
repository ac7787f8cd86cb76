package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ValidationStatusType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ValidationStatusType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ValidatingFianet"/>
 *     &lt;enumeration value="PreAccepted"/>
 *     &lt;enumeration value="None"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ValidationStatusType")
@XmlEnum
public enum ValidationStatusType {


    /**
     * 
     *                         Commande en attente de retour FIA-NET
     *                     
     * 
     */
    @XmlEnumValue("ValidatingFianet")
    VALIDATING_FIANET("ValidatingFianet"),

    /**
     * 
     *                         Commande risquée (retours CDAV ou BO Mandat) Le Marchand peut accepter ou non la commande
     *                     
     * 
     */
    @XmlEnumValue("PreAccepted")
    PRE_ACCEPTED("PreAccepted"),

    /**
     * 
     *                         Valeur non disponible
     *                     
     * 
     */
    @XmlEnumValue("None")
    NONE("None");
    /**
     * The exact schema literal, which can differ from the constant name, e.g. PRE_ACCEPTED maps to
     * "PreAccepted".
     */
    private final String value;

    ValidationStatusType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "preaccepted" is rejected; a null argument also
     * ends in IllegalArgumentException because equals(null) is false for every constant.
     */
    public static ValidationStatusType fromValue(String v) {
        for (ValidationStatusType c: ValidationStatusType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The message carries the rejected text so callers can see which value the schema did not
        // allow.
        throw new IllegalArgumentException(v);
    }

}

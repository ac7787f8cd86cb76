package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour PriceAlignmentAction.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="PriceAlignmentAction">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Empty"/>
 *     &lt;enumeration value="Unknown"/>
 *     &lt;enumeration value="Align"/>
 *     &lt;enumeration value="DontAlign"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PriceAlignmentAction")
@XmlEnum
public enum PriceAlignmentAction {

	/**
	 * EMPTY and UNKNOWN are real wire values, distinct from a null field, so a missing element and
	 * "Empty" are not the same state.
	 */
	@XmlEnumValue("Empty") EMPTY("Empty"), @XmlEnumValue("Unknown") UNKNOWN("Unknown"),
	@XmlEnumValue("Align") ALIGN("Align"), @XmlEnumValue("DontAlign") DONT_ALIGN("DontAlign");
	private final String value;

	PriceAlignmentAction(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Lookup is exact string equality against the wire text, so "DontAlign" works but "DONT_ALIGN"
	 * throws IllegalArgumentException.
	 */
	public static PriceAlignmentAction fromValue(String v) {
		for (PriceAlignmentAction c : PriceAlignmentAction.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}

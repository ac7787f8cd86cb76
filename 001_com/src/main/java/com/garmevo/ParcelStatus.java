package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ParcelStatus.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ParcelStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Delivered"/>
 *     &lt;enumeration value="Not Delivered - Back Transporter"/>
 *     &lt;enumeration value="Not Delivered - Lost Or Broken"/>
 *     &lt;enumeration value="Committed The Transporter"/>
 *     &lt;enumeration value="On Going Delivery"/>
 *     &lt;enumeration value="In Point Relay"/>
 *     &lt;enumeration value="Other"/>
 *     &lt;enumeration value="Prepared"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ParcelStatus")
@XmlEnum
public enum ParcelStatus {

	/**
	 * Each constant's XmlEnumValue and constructor string must stay identical, since marshalling
	 * uses the annotation and fromValue uses the stored string.
	 */
	@XmlEnumValue("Delivered") DELIVERED("Delivered"),
	/**
	 * The wire values contain spaces and hyphens, so the Java names cannot be derived mechanically
	 * and must not be used as the wire text.
	 */
	@XmlEnumValue("Not Delivered - Back Transporter") NOT_DELIVERED_BACK_TRANSPORTER("Not Delivered - Back Transporter"),
	@XmlEnumValue("Not Delivered - Lost Or Broken") NOT_DELIVERED_LOST_OR_BROKEN("Not Delivered - Lost Or Broken"),
	@XmlEnumValue("Committed The Transporter") COMMITTED_THE_TRANSPORTER("Committed The Transporter"),
	@XmlEnumValue("On Going Delivery") ON_GOING_DELIVERY("On Going Delivery"),
	@XmlEnumValue("In Point Relay") IN_POINT_RELAY("In Point Relay"),
	@XmlEnumValue("Other") OTHER("Other"), @XmlEnumValue("Prepared") PREPARED("Prepared");
	private final String value;

	ParcelStatus(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matching is exact and case sensitive; "delivered" or a trailing space throws rather than
	 * mapping to DELIVERED.
	 */
	public static ParcelStatus fromValue(String v) {
		for (ParcelStatus c : ParcelStatus.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		// A null argument also lands here, because equals on each stored value returns false for
		// null.
		throw new IllegalArgumentException(v);
	}

}

package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductMatchingStatusEnum.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ProductMatchingStatusEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="None"/>
 *     &lt;enumeration value="Pending"/>
 *     &lt;enumeration value="Ok"/>
 *     &lt;enumeration value="Ko"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ProductMatchingStatusEnum")
@XmlEnum
public enum ProductMatchingStatusEnum {

	/**
	 * NONE and PENDING are distinct from OK and KO; only the latter two are final outcomes by
	 * their wire values.
	 */
	@XmlEnumValue("None") NONE("None"), @XmlEnumValue("Pending") PENDING("Pending"), @XmlEnumValue("Ok") OK("Ok"),
	@XmlEnumValue("Ko") KO("Ko");
	private final String value;

	ProductMatchingStatusEnum(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Comparison is exact, so "OK" or "ko" throws IllegalArgumentException; only "Ok" and "Ko"
	 * match.
	 */
	public static ProductMatchingStatusEnum fromValue(String v) {
		for (ProductMatchingStatusEnum c : ProductMatchingStatusEnum.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}

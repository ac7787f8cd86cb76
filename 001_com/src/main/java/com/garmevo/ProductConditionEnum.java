package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour ProductConditionEnum.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette
 * classe.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ProductConditionEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="None"/>
 *     &lt;enumeration value="LikeNew"/>
 *     &lt;enumeration value="VeryGoodState"/>
 *     &lt;enumeration value="GoodState"/>
 *     &lt;enumeration value="AverageState"/>
 *     &lt;enumeration value="Refurbished"/>
 *     &lt;enumeration value="New"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ProductConditionEnum")
@XmlEnum
public enum ProductConditionEnum {

	/**
	 * NONE is a transmitted value of its own and is not the same as leaving the condition element
	 * out.
	 */
	@XmlEnumValue("None") NONE("None"), @XmlEnumValue("LikeNew") LIKE_NEW("LikeNew"),
	@XmlEnumValue("VeryGoodState") VERY_GOOD_STATE("VeryGoodState"),
	@XmlEnumValue("GoodState") GOOD_STATE("GoodState"),
	@XmlEnumValue("AverageState") AVERAGE_STATE("AverageState"),
	@XmlEnumValue("Refurbished") REFURBISHED("Refurbished"), @XmlEnumValue("New") NEW("New");
	private final String value;

	ProductConditionEnum(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Only the exact CamelCase wire strings resolve; an unknown or null value throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static ProductConditionEnum fromValue(String v) {
		for (ProductConditionEnum c : ProductConditionEnum.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}

package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OfferSortOrder.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="OfferSortOrder">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="BySoldQuantityDescending"/>
 *     &lt;enumeration value="ByPriceAscending"/>
 *     &lt;enumeration value="ByPriceDescending"/>
 *     &lt;enumeration value="ByCreationDateDescending"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "OfferSortOrder")
@XmlEnum
public enum OfferSortOrder {

    /**
     * The string in XmlEnumValue is the wire form; renaming the constant is safe, but changing the
     * string breaks the mapping to and from XML.
     */
    @XmlEnumValue("BySoldQuantityDescending")
    BY_SOLD_QUANTITY_DESCENDING("BySoldQuantityDescending"),
    @XmlEnumValue("ByPriceAscending")
    BY_PRICE_ASCENDING("ByPriceAscending"),
    @XmlEnumValue("ByPriceDescending")
    BY_PRICE_DESCENDING("ByPriceDescending"),
    @XmlEnumValue("ByCreationDateDescending")
    BY_CREATION_DATE_DESCENDING("ByCreationDateDescending");
    /**
     * Holds the same string as the XmlEnumValue, for use by value() and fromValue().
     */
    private final String value;

    OfferSortOrder(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * A linear scan over the four constants. The match is exact and case-sensitive:
     * "bypriceascending" does not match.
     */
    public static OfferSortOrder fromValue(String v) {
        for (OfferSortOrder c: OfferSortOrder.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any string that is not listed, and also null, ends here; null never equals a stored
        // value, so it throws instead of returning null.
        throw new IllegalArgumentException(v);
    }

}

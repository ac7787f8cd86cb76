/*
 * Binds the two offer-filter choices to their XML strings, mapping each constant to its wire text
 * and back by a linear scan of the constants.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OfferFilterCriterion")
@XmlEnum
public enum OfferFilterCriterion {

    @XmlEnumValue("NewOffersOnly")
    NEW_OFFERS_ONLY("NewOffersOnly"),
    @XmlEnumValue("UsedOffersOnly")
    USED_OFFERS_ONLY("UsedOffersOnly");
    private final String value;

    OfferFilterCriterion(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static OfferFilterCriterion fromValue(String v) {
        for (OfferFilterCriterion c: OfferFilterCriterion.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Matching is exact and case-sensitive, so "newoffersonly" or a null argument ends up
        // here.
        throw new IllegalArgumentException(v);
    }

}

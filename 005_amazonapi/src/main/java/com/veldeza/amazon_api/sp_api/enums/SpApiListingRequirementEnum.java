/*
 * Three listing requirement levels (full listing, product only and offer only), serialized under
 * their own constant names.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiListingRequirementEnum {

    LISTING("LISTING"),
    LISTING_PRODUCT_ONLY("LISTING_PRODUCT_ONLY"),
    LISTING_OFFER_ONLY("LISTING_OFFER_ONLY")
    ;

    private String value;

    SpApiListingRequirementEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiListingRequirementEnum fromValue(String text) {
        for (SpApiListingRequirementEnum b : SpApiListingRequirementEnum.values()) {
            // Exact match only; "listing" or null text returns null, so callers must handle a
            // missing requirement.
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }

}

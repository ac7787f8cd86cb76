/*
 * Models item conditions as constants that each carry a JSON string and a list of alternative
 * condition names (srValues). fromValue resolves the JSON string, while fromSrValue maps an
 * alternative name onto a constant and falls back to a caller-supplied default. Both lookups
 * ignore case and scan the constants in declaration order.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum SpApiConditionEnum {
    ClubClub("club_club", Collections.emptyList()),
    CollectibleAcceptable("collectible_acceptable", Collections.emptyList()),
    CollectibleGood("collectible_good", Collections.emptyList()),
    CollectibleLikeNew("collectible_like_new", Collections.emptyList()),
    CollectibleVeryGood("collectible_very_good", Collections.emptyList()),
    NewNew("new_new", Arrays.asList("new")),
    NewOem("new_oem", Collections.emptyList()),
    NewOpenBox("new_open_box", Collections.emptyList()),
    RefurbishedRefurbished("refurbished_refurbished", Arrays.asList("refurbished_seller", "refurbished_manufacturer")),
    UsedAcceptable("used_acceptable", Arrays.asList("used_fairly_good")),
    UsedGood("used_good", Arrays.asList("used", "used_good")),
    UsedLikeNew("used_like_new", Arrays.asList("like_new")),
    UsedVeryGood("used_very_good", Arrays.asList("used_very_good"));

    private final String value;
    /**
     * Alternative names for this condition; the list is empty for constants that no alternative
     * name maps to.
     */
    private final List<String> srValues;

    SpApiConditionEnum(String value, List<String> srValues) {
        this.value = value;
        this.srValues = srValues;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SpApiConditionEnum fromValue(String value) {
        for (SpApiConditionEnum e : SpApiConditionEnum.values()) {
            // A null argument matches nothing and yields null, as does any unknown string.
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The first constant whose list holds srValue wins, so "USED" returns UsedGood and "like_new"
     * returns UsedLikeNew. A null srValue throws NullPointerException when the bound method
     * reference is created.
     */
    public static SpApiConditionEnum fromSrValue(String srValue, SpApiConditionEnum defaultValue) {
        for (SpApiConditionEnum e : SpApiConditionEnum.values()) {
            if (e.srValues.stream().anyMatch(srValue::equalsIgnoreCase)) {
                return e;
            }
        }
        return defaultValue;
    }
}

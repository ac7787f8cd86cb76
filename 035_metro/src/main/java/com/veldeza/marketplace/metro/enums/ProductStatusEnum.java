/*
 * Product states with numeric codes 1 to 4, written as bare integers through getValue and read
 * back through fromValue.
 */
package com.veldeza.marketplace.metro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProductStatusEnum {
    published(1),
    incomplete(2),
    blacklisted(3),
    unpublished(4);

    //region Variabili di istanza

    private final Integer value;

    //endregion

    //region Costruttori

    ProductStatusEnum(int value) {
        this.value = value;
    }

    @JsonValue
    public Integer getValue() { return this.value; }

    //endregion

    @JsonCreator
    public static ProductStatusEnum fromValue(Integer c) {
        for (ProductStatusEnum e : ProductStatusEnum.values()) {
            if (e.value == c) {
                return e;
            }
        }

        // A code outside 1 to 4, or a null c, matches no constant and returns null.
        return null;
    }
}

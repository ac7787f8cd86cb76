/*
 * Order cancellation reasons with numeric codes that Jackson writes through getValue and reads
 * through fromValue. The codes are not contiguous: 7 means rejected, and 4 matches nothing.
 */
package com.veldeza.marketplace.metro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OrderCancellationReasonEnum {
    no_inventory(1),
    wrong_price(2),
    wrong_product_data(3),
    rejected(7);

    //region Variabili di istanza

    private final Integer value;

    //endregion

    //region Costruttori

    OrderCancellationReasonEnum(int value) {
        this.value = value;
    }

    @JsonValue
    public Integer getValue() { return this.value; }

    //endregion

    @JsonCreator
    public static OrderCancellationReasonEnum fromValue(Integer c) {
        for (OrderCancellationReasonEnum e : OrderCancellationReasonEnum.values()) {
            if (e.value == c) {
                return e;
            }
        }

        // An unknown code, or a null c, matches no constant and yields null rather than an
        // exception.
        return null;
    }
}

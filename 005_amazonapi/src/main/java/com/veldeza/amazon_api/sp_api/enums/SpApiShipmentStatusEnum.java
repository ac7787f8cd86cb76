/*
 * Maps shipment states between their camel-case wire text and constants; getValue writes, for
 * example, "PickedUp" for PICKED_UP.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Shipment status sent by updateShipmentStatus.
 */
public enum SpApiShipmentStatusEnum {
    READY_FOR_PICKUP("ReadyForPickup"),
    PICKED_UP("PickedUp"),
    REFUSED_PICKUP("RefusedPickup");

    private String value;

    SpApiShipmentStatusEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Linear scan with case-sensitive equals; "pickedup" or any unlisted text returns null instead
     * of throwing.
     */
    @JsonCreator
    public static SpApiShipmentStatusEnum fromValue(String text) {
        for (SpApiShipmentStatusEnum b : SpApiShipmentStatusEnum.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}

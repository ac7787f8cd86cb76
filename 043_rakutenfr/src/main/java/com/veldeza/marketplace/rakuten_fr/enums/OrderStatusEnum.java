/*
 * Marketplace order statuses, each tied to a coarser order-head status (standby, accepted,
 * cancelled or sent) and a description. Jackson writes a status as its constant name and reads it
 * back case-insensitively through fromCode.
 */
package com.veldeza.marketplace.rakuten_fr.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.NoSuchElementException;

public enum OrderStatusEnum {
    REQUESTED("standby", "Sales to accept"),
    REMINDED("standby", "Sales to accept"),
    COMMITTED("accepted","Sales accepted – pending receipt of customer"),
    CANCELLED("cancelled", "Canceled"),
    REFUSED("cancelled", "Cancellation pre-acceptance by the merchant"),
    PENDING("standby", "Awaiting stock (preorder)"),
    ON_HOLD("standby", "Ongoing Claim"),
    CLOSED("sent", "Sale finalized, rated seller "),
    EMPTIED("cancelled", "?!?!?!?!"),
    CAPTURED("accepted", "?!?!?!?!2");

    private final String description;
    /**
     * Many statuses share one head status, such as REQUESTED, REMINDED, PENDING and ON_HOLD all
     * mapping to "standby", so this value cannot identify a single constant.
     */
    private String order_head_status;

    OrderStatusEnum(String oh_status, String description) {
        this.order_head_status = oh_status;
        this.description = description;
    }

    @JsonValue
    public String getCode() {
        // toString is not overridden, so this yields the constant name, for example "ON_HOLD".
        return this.toString();
    }

    @JsonCreator
    public static OrderStatusEnum fromCode(String val) {
        for (OrderStatusEnum item : values()) {
            if(item.toString().equalsIgnoreCase(val))
                return item;
        }
        throw new NoSuchElementException(val);
    }

    public String getDescription() {
        return description;
    }

    public String getOrder_head_status() {
        return order_head_status;
    }
}

/*
 * Maps the supplier's order status codes, which Jackson reads and writes as JSON, to an order-head
 * status string, an order-head-supplier status string and a final flag. Each constant carries all
 * four values, so converting a status is a single lookup.
 */
package com.veldeza.supplier.b2bires.protocol.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum B2BiresOrderStatusEnum {
    WAITING("INORDINE", "standby", "pending", false),
    CONFIRMED("CONFERMATO", "accepted", "accepted", false),
    SHIPPED("EVASO", "sent", "shipped", true),
    CANCELLED("ANNULLATO", "cancelled", "refused", true),
    OTHER("ALTRO", "standby", "standby", false);

    private String code;
    private String order_head_status;
    private String order_head_supplier_status;
    private boolean is_final;

    B2BiresOrderStatusEnum(String code, String oh_status, String ohs_status, boolean is_final) {
        this.code = code;
        this.order_head_status = oh_status;
        this.order_head_supplier_status = ohs_status;
        this.is_final = is_final;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

    /**
     * Matching ignores case, so "evaso" yields SHIPPED. An unknown code or null returns null
     * rather than OTHER.
     */
    @JsonCreator
    public static B2BiresOrderStatusEnum fromCode(String c) {
        for(B2BiresOrderStatusEnum e : B2BiresOrderStatusEnum.values()) {
            if(e.code.equalsIgnoreCase(c)) return e;
        }
        return null;
    }

    public String getOrder_head_status() {
        return order_head_status;
    }

    public String getOrder_head_supplier_status() {
        return order_head_supplier_status;
    }

    /**
     * True only for SHIPPED and CANCELLED.
     */
    public boolean is_final() {
        return is_final;
    }
}

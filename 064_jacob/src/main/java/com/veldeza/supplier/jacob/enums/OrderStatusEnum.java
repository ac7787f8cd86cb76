/*
 * Translates numeric order status codes into two lowercase status labels and a flag that marks a
 * status as final. Several codes collapse into one label pair: 25, 30, 32 and 40 all give
 * accepted/accepted, and 20, 22, 27, 35 and 73 all give standby/pending. Jackson writes the
 * numeric code and reads it back through fromCode, from either a number or a string.
 */
package com.veldeza.supplier.jacob.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum  OrderStatusEnum {

    MANAGED(80, "sent", "shipped", true),
    APPROVED(25, "accepted", "accepted", false),
    ACCEPTED_30(30, "accepted", "accepted", false),
    ACCEPTED_32(32, "accepted", "accepted", false),
    ACCEPTED_40(40, "accepted", "accepted", false),
    WAITING_ELABORATION(20, "standby", "pending", false),
    CANCELLED_ROW(23, "cancelled", "refused", true),
    CANCELLED(90, "cancelled", "refused", true),
    PENDING_APPROVAL(22, "standby", "pending", false),
    REVISION_IN_PROGRESS_27(27, "standby", "pending", false),
    REVISION_IN_PROGRESS_35(35, "standby", "pending", false),
    APPROVAL_IN_PROGRESS(73, "standby", "pending", false),

    ;

    private final Integer code;
    private final String order_head_status;
    private final String order_head_supplier_status;
    /**
     * True only for codes 80, 23 and 90, the shipped and the two cancelled states.
     */
    private final boolean is_final;

    OrderStatusEnum(Integer code, String oh_status, String ohs_status, boolean is_final) {
        this.code = code;
        this.order_head_status = oh_status;
        this.order_head_supplier_status = ohs_status;
        this.is_final = is_final;
    }

    @JsonValue
    public Integer getCode() {
        return code;
    }

    @JsonCreator
    public static OrderStatusEnum fromCode(Integer c) {
        for (OrderStatusEnum e : values()) {
            // Compares numerically, so a null argument throws NullPointerException, and an
            // unlisted code such as 50 returns null.
            if (e.code.compareTo(c)==0)
                return e;
        }
        return null;
    }

    @JsonCreator
    public static OrderStatusEnum fromCode(String c) {
        for (OrderStatusEnum e : values()) {
            // Compares against the code's plain decimal text, so "030" does not match 30 and
            // yields null. A null string throws NullPointerException.
            if (e.code.toString().compareToIgnoreCase(c) == 0)
                return e;
        }
        return null;
    }

    public String getOrder_head_status() {
        return order_head_status;
    }

    public String getOrder_head_supplier_status() {
        return order_head_supplier_status;
    }

    public boolean is_final() {
        return is_final;
    }
}

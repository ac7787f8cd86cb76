/*
 * Translates the supplier's order status label into two internal status strings, one for the order
 * head and one for its supplier status, plus a flag for whether the status is final. Jackson reads
 * a status via fromCode and writes it back via getCode. An unknown label is logged as an error and
 * yields null.
 */
package com.veldeza.supplier.eprice.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OrderStatusEnum {
    /**
     * Only PROCESSING is non-final. For example, the label Evaso maps to order head status sent
     * and supplier status shipped, and is final.
     */
    PROCESSING("In gestione", "accepted", "accepted", false),
    CANCELLED("Annullato", "cancelled", "refused", true),
    FULFILLED("Evaso", "sent", "shipped", true),
    ;

    private static final Logger logger = LoggerFactory.getLogger(OrderStatusEnum.class);
    private final String code;
    private final String order_head_status;
    private final String order_head_supplier_status;
    private final boolean is_final;

    OrderStatusEnum(String code, String oh_status, String ohs_status, boolean is_final) {
        this.code = code;
        this.order_head_status = oh_status;
        this.order_head_supplier_status = ohs_status;
        this.is_final = is_final;
    }

    @JsonValue
    public String getCode() {
        return this.code;
    }

    @JsonCreator
    public static OrderStatusEnum fromCode(String c) {
        for (OrderStatusEnum e : OrderStatusEnum.values()) {
            if (e.code.toString().compareToIgnoreCase(c) == 0) {
                return e;
            }
        }
        logger.error("EPrice order status unknown '{}'", c);
        return null;
    }

    public String getOrder_head_status() {
        return this.order_head_status;
    }

    public String getOrder_head_supplier_status() {
        return this.order_head_supplier_status;
    }

    public boolean is_final() {
        return this.is_final;
    }
}

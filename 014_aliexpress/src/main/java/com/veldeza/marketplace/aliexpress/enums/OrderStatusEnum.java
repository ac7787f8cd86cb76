/*
 * Maps each lowercase order status string to an enum constant that carries two flags, finished and
 * paid. fromMessage finds a constant by exact string match and throws NoSuchElementException
 * otherwise.
 */
package com.veldeza.marketplace.aliexpress.enums;

import java.util.NoSuchElementException;

public enum OrderStatusEnum {
    IN_CANCEL("in_cancel", false, false),
    FUND_PROCESSING("fund_processing", false, false),
    IN_ISSUE("in_issue", false, false),
    IN_FROZEN("in_frozen", false, false),
    WAIT_SELLER_EXAMINE_MONEY("wait_seller_examine_money", false, false),
    /**
     * FINISH is the only status flagged finished, and it is also paid.
     */
    FINISH("finish", true, true),
    PLACE_ORDER_SUCCESS("place_order_success", false, false),
    /**
     * This status and the next two are paid but not finished. Every status other than these three
     * and FINISH is neither finished nor paid.
     */
    WAIT_SELLER_SEND_GOODS("wait_seller_send_goods", false, true),
    SELLER_PART_SEND_GOODS("seller_part_send_goods", false, true),
    WAIT_BUYER_ACCEPT_GOODS("wait_buyer_accept_goods", false, true),
    RISK_CONTROL("risk_control", false, false);

    private String message;
    private boolean finish;
    private boolean paid;

    OrderStatusEnum(String message, boolean finish, boolean paid) {
        this.message = message;
        this.finish = finish;
        this.paid = paid;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A null argument matches nothing, since equals is called on the stored string, so it ends in
     * the exception.
     */
    public static OrderStatusEnum fromMessage(String message) {
        for (OrderStatusEnum status : values()) {
            if (status.message.equals(message)) {
                return status;
            }
        }
        throw new NoSuchElementException(message);
    }

    public boolean isFinish() {
        return finish;
    }

    public boolean isPaid() {
        return paid;
    }
}

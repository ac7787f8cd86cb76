/*
 * Maps each lowercase order end reason string to an enum constant and back. getMessage gives a
 * constant's string, and fromMessage scans the constants for an exact match, throwing when none
 * matches. Each string is the constant's name in lowercase, except for DEFAULT.
 */
package com.veldeza.marketplace.aliexpress.enums;

import java.util.NoSuchElementException;

public enum OrderEndReasonEnum {
    BUYER_PAY_TIMEOUT("buyer_pay_timeout"),
    BUYER_CANCEL_NOTPAY_ORDER("buyer_cancel_notpay_order"),
    BUYER_CANCEL_GROUP_AFTER_PAY("buyer_cancel_group_after_pay"),
    BUYER_CANCEL_ORDER_IN_RISK("buyer_cancel_order_in_risk"),
    GROUP_FAILURE("group_failure"),
    BUYER_CANCEL_PRESELL_AFTER_PAY("buyer_cancel_presell_after_pay"),
    SELLER_CHECK_PAY_TIMEOUT("seller_check_pay_timeout"),
    SELLER_REJECT_PAY_AMOUNT("seller_reject_pay_amount"),
    SELLER_SEND_GOODS_TIMEOUT("seller_send_goods_timeout"),
    MANUAL_CHECK_PAY_FAILURE("manual_check_pay_failure"),
    CANCEL_ORDER_CLOSE_TRADE("cancel_order_close_trade"),
    RISK_REJECT_CLOSED("risk_reject_closed"),
    PAYMENT_CAPTURE_FAIL_CLOSED("payment_capture_fail_closed"),
    MONEYBOOK_REJECT_CLOSED("moneybook_reject_closed"),
    PAYPAL_REJECT_CLOSED("paypal_reject_closed"),
    BUYER_ACCEPT_GOODS_TIMEOUT("buyer_accept_goods_timeout"),
    BUYER_SEND_GOODS_TIMEOUT("buyer_send_goods_timeout"),
    SELLER_CHECK_GOODS_TIMEOUT("seller_check_goods_timeout"),
    SELLER_RESPONSE_ISSUE_TIMEOUT("seller_response_issue_timeout"),
    SELLER_ACCEPT_GOODS("seller_accept_goods"),
    SELLER_CANCEL_ACCEPT_GOODS("seller_cancel_accept_goods"),
    BUYER_ACCEPT_GOODS("buyer_accept_goods"),
    SELLER_ACCEPT_ISSUE_NO_GOODS_RETURN("seller_accept_issue_no_goods_return"),
    BUYER_ACCEPT_ISSUE_NO_GOODS_RETURN("buyer_accept_issue_no_goods_return"),
    BOPS_ARBITRATION("bops_arbitration"),
    BOPS_MANUAL_CANCEL("bops_manual_cancel"),
    /**
     * DEFAULT is the only constant whose string is not its lowercase name, so fromMessage("none")
     * returns DEFAULT while fromMessage("default") throws.
     */
    DEFAULT("none"),
    NORMAL_END("normal_end"),
    BOPS_RISK_CANCEL_AMOUNT("bops_risk_cancel_amount"),
    BOPS_NO_AUTHORIZATION_CHARGE_BACK("bops_no_authorization_charge_back"),
    BOPS_SELLER_REPORT_RISK_TRADE("bops_seller_report_risk_trade"),
    BOPS_PP_ISSUE_REFUND("bops_pp_issue_refund"),
    BOPS_BUYER_SELLER_OFFLINE_REACHED("bops_buyer_seller_offline_reached"),
    BOPS_MB_ISSUE_REFUND("bops_mb_issue_refund"),
    BOPS_SELLER_NOT_SEND_GOODS("bops_seller_not_send_goods"),
    BOPS_OTHER_REASON("bops_other_reason"),
    BUYER_RESPONSE_TIMEOUT("buyer_response_timeout"),
    BUYER_MAKE_ORDER_TIMEOUT("buyer_make_order_timeout"),
    BUYER_CANCEL_ORDER_WHEN_REJECT("buyer_cancel_order_when_reject"),
    SELLER_AGREE_CANCEL_ORDER("seller_agree_cancel_order"),
    BUYER_CANCEL_ARBI("buyer_cancel_arbi"),
    SELLER_CANCEL_ARBI("seller_cancel_arbi"),
    UPDATE_WH_ORDER_NO_RALATIONSHIP("update_wh_order_no_ralationship"),
    SELLER_ACCOUNT_CLOSED("seller_account_closed"),
    BOPS_CLOSE_ORDER_AND_REFUND("bops_close_order_and_refund"),
    BOPS_MANUAL_FULL_REFUND("bops_manual_full_refund"),
    BOPS_MANUAL_PART_REFUND("bops_manual_part_refund"),
    BOPS_MANUAL_LOAN("bops_manual_loan"),
    CHARGEBACK_CLOSE_ORDER("chargeback_close_order"),
    CHARGEBACK_FINISH_ORDER("chargeback_finish_order"),
    SECURITY_CLOSE("security_close"),
    CREDIT_CHECK_FAILED("credit_check_failed");

    /**
     * Set once by the constructor and compared case-sensitively in fromMessage, so an input such
     * as "NORMAL_END" does not match normal_end.
     */
    private String message;

    OrderEndReasonEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Linear scan in declaration order that returns the first constant whose string equals the
     * input. Because equals is called on the stored string and never on the argument, a null input
     * matches nothing and reaches the throw rather than failing inside the loop.
     */
    public static OrderEndReasonEnum fromMessage(String message) {
        for (OrderEndReasonEnum reason : values()) {
            if (reason.message.equals(message)) {
                return reason;
            }
        }
        // The unmatched input becomes the exception message. Callers get no fallback to DEFAULT,
        // so a reason string outside this list has to be caught by the caller.
        throw new NoSuchElementException(message);
    }
}

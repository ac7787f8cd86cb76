/*
 * Lists payment intent states; valueOf needs the exact lower snake case spelling.
 */
package com.veldeza.payments.stripe.enums;

public enum PaymentIntentStatusEnum {
    requires_payment_method,
    requires_confirmation,
    requires_action,
    processing,
    requires_capture,
    canceled,
    succeeded,
    failed,
}

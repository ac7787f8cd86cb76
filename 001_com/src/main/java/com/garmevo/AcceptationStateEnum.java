/*
 * Enumerates the acceptance, shipping, refund and cancellation states as XML strings. Each
 * constant holds the exact text that JAXB reads and writes through its XmlEnumValue, and value and
 * fromValue convert between a constant and that text.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AcceptationStateEnum")
@XmlEnum
public enum AcceptationStateEnum {

    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("AcceptedBySeller")
    ACCEPTED_BY_SELLER("AcceptedBySeller"),
    @XmlEnumValue("RefusedBySeller")
    REFUSED_BY_SELLER("RefusedBySeller"),
    @XmlEnumValue("ShippedBySeller")
    SHIPPED_BY_SELLER("ShippedBySeller"),
    @XmlEnumValue("RefundedAfterShipping")
    REFUNDED_AFTER_SHIPPING("RefundedAfterShipping"),
    @XmlEnumValue("ShipmentRefusedBySeller")
    SHIPMENT_REFUSED_BY_SELLER("ShipmentRefusedBySeller"),
    @XmlEnumValue("RefundedAfterShipmentRefused")
    REFUNDED_AFTER_SHIPMENT_REFUSED("RefundedAfterShipmentRefused"),
    @XmlEnumValue("CancelledBeforeNotificationByCustomer")
    CANCELLED_BEFORE_NOTIFICATION_BY_CUSTOMER("CancelledBeforeNotificationByCustomer"),
    @XmlEnumValue("CancelledBeforePaymentByCustomer")
    CANCELLED_BEFORE_PAYMENT_BY_CUSTOMER("CancelledBeforePaymentByCustomer"),
    @XmlEnumValue("CancellationRequestPending")
    CANCELLATION_REQUEST_PENDING("CancellationRequestPending"),
    @XmlEnumValue("CancelledAfterPaymentByCustomer")
    CANCELLED_AFTER_PAYMENT_BY_CUSTOMER("CancelledAfterPaymentByCustomer"),
    @XmlEnumValue("RefundedAfterCustomerCancellation")
    REFUNDED_AFTER_CUSTOMER_CANCELLATION("RefundedAfterCustomerCancellation"),
    @XmlEnumValue("PaymentRefused")
    PAYMENT_REFUSED("PaymentRefused");
    /**
     * Holds the same text as the constant's XmlEnumValue annotation, and fromValue compares input
     * against it.
     */
    private final String value;

    AcceptationStateEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans every constant and matches the string exactly, case included. For example,
     * fromValue("PaymentRefused") gives PAYMENT_REFUSED, while "paymentRefused" or null throws
     * IllegalArgumentException with the input as its message.
     */
    public static AcceptationStateEnum fromValue(String v) {
        for (AcceptationStateEnum c: AcceptationStateEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

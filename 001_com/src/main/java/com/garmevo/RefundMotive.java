/*
 * JAXB enum of the refund reasons the service accepts, each bound to its XML text. value() gives
 * that text and fromValue() turns a received text back into a constant.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RefundMotive")
@XmlEnum
public enum RefundMotive {

    @XmlEnumValue("VendorRejection")
    VENDOR_REJECTION("VendorRejection"),
    @XmlEnumValue("ClientCancellation")
    CLIENT_CANCELLATION("ClientCancellation"),
    @XmlEnumValue("VendorRejectionAndClientCancellation")
    VENDOR_REJECTION_AND_CLIENT_CANCELLATION("VendorRejectionAndClientCancellation"),
    @XmlEnumValue("ClientClaim")
    CLIENT_CLAIM("ClientClaim"),
    @XmlEnumValue("VendorInitiatedRefund")
    VENDOR_INITIATED_REFUND("VendorInitiatedRefund"),
    @XmlEnumValue("ClientRetraction")
    CLIENT_RETRACTION("ClientRetraction"),
    /**
     * The XML text "NoClientWithDrawal" must stay spelled as is for binding to match. The constant
     * name follows the same split.
     */
    @XmlEnumValue("NoClientWithDrawal")
    NO_CLIENT_WITH_DRAWAL("NoClientWithDrawal"),
    @XmlEnumValue("ProductStockUnavailable")
    PRODUCT_STOCK_UNAVAILABLE("ProductStockUnavailable");
    private final String value;

    RefundMotive(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Checks all eight constants in declaration order for an exact match. A text with different
     * case, an unknown reason or null throws IllegalArgumentException, with the given text as its
     * message.
     */
    public static RefundMotive fromValue(String v) {
        for (RefundMotive c: RefundMotive.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

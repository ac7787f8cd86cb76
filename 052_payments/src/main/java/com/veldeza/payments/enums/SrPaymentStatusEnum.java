package com.veldeza.payments.enums;

public enum SrPaymentStatusEnum {
    processing,

    canceled,

    succeeded,

    failed;

    /**
     * Convert a string to the enum value.
     *
     * @param status The status as a string.
     * @return The equivalent enum value, if any, null otherwise.
     */
    public static SrPaymentStatusEnum fromStatus(String status) {
        // valueOf is case sensitive, so "Succeeded" gives null; a null status also gives null,
        // because the exception is caught.
        try {
            return valueOf(status);
        } catch (Exception e) {
            return null;
        }
    }

}

/*
 * Three bare payment states with no attached data.
 */
package com.veldeza.fic.api.enums;

public enum FicPaymentStatusEnum {

    not_paid,
    paid,
    reversed

}

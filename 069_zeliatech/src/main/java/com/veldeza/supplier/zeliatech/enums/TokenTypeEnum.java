/*
 * Token kinds; their names serve as keys in the token cache.
 */
package com.veldeza.supplier.zeliatech.enums;

public enum TokenTypeEnum {
    dealer,
    application
}

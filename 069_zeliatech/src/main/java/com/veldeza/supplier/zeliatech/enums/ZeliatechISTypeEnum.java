/*
 * Two lower-case constants, ews and ewc, used by name.
 */
package com.veldeza.supplier.zeliatech.enums;

public enum ZeliatechISTypeEnum {
    ews,
    ewc
}

/*
 * Value types an aspect accepts, matched by constant name.
 */
package com.veldeza.marketplace.ebay.enums;

public enum EbayAspectDataTypeEnum {

    DATE,
    NUMBER,
    STRING,
    STRING_ARRAY
}

/*
 * Names the identifier kinds, from ASIN to UPC, as plain constants.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum SpApiIdentifiersTypeEnum {
    ASIN,
    EAN,
    GTIN,
    ISBN,
    JAN,
    MINSAN,
    SKU,
    UPC
}

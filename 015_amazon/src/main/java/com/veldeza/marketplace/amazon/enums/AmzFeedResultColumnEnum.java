/*
 * Fixed set of column keys: row, codes, and error code, type and message.
 */
package com.veldeza.marketplace.amazon.enums;

public enum  AmzFeedResultColumnEnum {
    ROW,
    CODE, ITEM_CODE,
    ERROR_CODE, ERROR_TYPE, ERROR_MSG
}

/*
 * Three kinds of document row, told apart only by constant name.
 */
package com.veldeza.billing.fatturapro.enums;

public enum FpDocumentRowTypeEnum {
    line_item,
    shipping,
    fee;
}

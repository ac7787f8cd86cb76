/*
 * Kinds of order document, as plain constants with no codes or fields.
 */
package com.veldeza.marketplace.metro.enums;

public enum OrderDocumentTypeEnum {
    invoice,
    return_label,
    credit_note
}

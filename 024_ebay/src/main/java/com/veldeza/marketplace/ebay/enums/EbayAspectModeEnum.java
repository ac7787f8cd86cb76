/*
 * Whether an aspect takes free text or only listed values.
 */
package com.veldeza.marketplace.ebay.enums;

public enum EbayAspectModeEnum {

    FREE_TEXT,
    SELECTION_ONLY
}

/*
 * Two bare receipt kinds with no attached data.
 */
package com.veldeza.fic.api.enums;

public enum FicReceiptTypeEnum {

    till_receipt,
    sales_receipt

}

/*
 * Names the listings report states; session compatibility maps waiting and processing to pending.
 */
package com.veldeza.marketplace.scaboo.enums;

public enum ListingsReportStatusEnum {
    waiting, processing, success, archived, error
}

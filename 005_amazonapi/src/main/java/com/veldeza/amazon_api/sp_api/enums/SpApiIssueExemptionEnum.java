/*
 * Three exemption states as plain constants, without custom JSON mapping.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum SpApiIssueExemptionEnum {
    EXEMPT,
    EXEMPT_UNTIL_EXPIRY_DATE,
    NOT_EXEMPT

}

/*
 * Plain constants for enforcement actions; name() gives their exact spelling.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum SpApiIssueEnforcementActionEnum {
    LISTING_SUPPRESSED,
    ATTRIBUTE_SUPPRESSED,
    CATALOG_ITEM_REMOVED,
    SEARCH_SUPPRESSED
}

/*
 * Groups report types by business area; each AmzReportTypeEnum constant points to exactly one of
 * these categories.
 */
package com.veldeza.amazon_api.enums;

public enum AmzReportCategoryEnum  {
    SETTLEMENT, RETURNS, INVENTORY, PERFORMANCE, BROWSE_TREE
}

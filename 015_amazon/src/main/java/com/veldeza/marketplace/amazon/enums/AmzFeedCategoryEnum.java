/*
 * Business areas that each AmzFeedTypeEnum constant is filed under.
 */
package com.veldeza.marketplace.amazon.enums;

public enum AmzFeedCategoryEnum {
    LISTING, ORDER, FULFILLMENT, BUSINESS, EASY_SHIP,
}

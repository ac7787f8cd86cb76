/*
 * Condition grades a product can have, each written as its constant name.
 */
package com.veldeza.marketplace.cdiscount.json;

public enum OctopiaConditionEnum {
    New,
    LikeNew,
    RefurbishedCorrectState,
    RefurbishedVeryGoodState,
    RefurbishedLikeNew,
    AverageState,
    VeryGoodState
}

/*
 * Three constants whose name() returns exactly the camelCase spelling declared here.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum RestrictedResourceElementEnum {
    buyerInfo,
    shippingAddress,
    buyerTaxInformation
}

/*
 * States whether a listing discount is fixed or percent; the constant names are lowercase, so
 * name() and valueOf use lowercase text.
 */
package com.veldeza.amazon_api.enums;

public enum ListingDiscountTypeEnum {fixed,percent;}

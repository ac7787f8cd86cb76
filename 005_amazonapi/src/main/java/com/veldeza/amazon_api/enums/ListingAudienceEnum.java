/*
 * States who a listing targets: ALL buyers, or B2B only.
 */
package com.veldeza.amazon_api.enums;

public enum ListingAudienceEnum {
    ALL,
    B2B;
}

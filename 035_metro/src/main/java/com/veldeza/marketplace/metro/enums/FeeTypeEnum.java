/*
 * Fee type constants with no fields or custom JSON mapping, so each is known only by its declared
 * name.
 */
package com.veldeza.marketplace.metro.enums;

/**
 * Tipi di costi supportati
 */
public enum FeeTypeEnum {
    ECO_WEEE_HOUSEHOLD,
    ECO_WEEE_PROFESSIONAL,
    ECO_FURNITURE,
    ECO_BATTERIES,
    ECO_PACKAGING,
    ECO_TEXTILES,
    ECO_CHEMICALS,
    ECO_SPORT,
    ECO_TOYS,
    ECO_PAPER,
    ECO_DIY
}

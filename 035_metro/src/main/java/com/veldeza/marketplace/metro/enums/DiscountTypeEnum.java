package com.veldeza.marketplace.metro.enums;

/**
 * Tipo di sconto
 */
public enum DiscountTypeEnum {
    /**
     * Promozione
     */
    promotion,

    /**
     * Compensazione
     */
    compensation
}

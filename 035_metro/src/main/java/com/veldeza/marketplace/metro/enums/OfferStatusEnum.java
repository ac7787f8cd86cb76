package com.veldeza.marketplace.metro.enums;

/**
 * Stato attuale di una offerta
 */
public enum OfferStatusEnum {
    /**
     * Names are bound to the platform's wire values, so renaming a constant changes what is
     * accepted.
     */
    deactivated, //Offert cancellate
    active, //Active
    paused, //Paused
    company_verification, //In attesa di verifica del seller
    company_rejected, //Supplier is not active
    product_incomplete, //Prodotto non completo
    product_unpublished, //Prodotto non approvato da Metro
    product_blacklisted, //Prodotto escluso da metro
    inactive //Offert non attive
}

/*
 * Maps one-letter shipment tracking codes to Italian descriptions, read and written by Jackson as
 * the bare letter. Some descriptions repeat (H and M, V and D, Z and R), so a description alone
 * does not identify a code.
 */
package com.veldeza.supplier.zeliatech.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ShippingStatusCodeEnum {
    /**
     * The only constant whose name differs from its code letter.
     */
    DELIVERED("C", "Merci consegnate correttamente al destinatario"),
    W("W", "Le merci hanno raggiunto un centro di smistamento"),
    A("A", "Le merci sono in attesa per appuntamento"),
    F("F", "Le merci sono in deposito"),
    U("U", "Le merci sono in sospeso a causa di controlli doganali"),
    H("H", "Le merci sono in consegna"),
    B("B", "Le merci sono in attesa per prenotazione"),
    G("G", "Le merci sono in giacenza a causa di destinatari irraggiungibili"),
    I("I", "Le merci sono in transito da un polo logistico all'altro"),
    M("M", "Le merci sono in consegna"),
    P("P", "Il corriere ha preso in carico la consegna"),
    N("N", "È stata segnalata un'anomalia di consegna non specificata"),
    V("V", "È stato segnalato un danno o una perdita di colli"),
    Z("Z", "Merce ritornata ai magazzini Zeliatech"),
    R("R", "Merce ritornata ai magazzini Zeliatech"),
    X("X", "Il corriere ha rifiutato la consegna"),
    Y("Y", "Il corriere non ha potuto consegnare la merce"),
    D("D", "È stato segnalato un danno o una perdita di colli"),
    T("T", "La consegna non è andata a buon fine");

    private final String code;
    private final String description;

    private ShippingStatusCodeEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

    /**
     * Matches the letter ignoring case, so "c" gives DELIVERED; an unknown letter gives null.
     */
    @JsonCreator
    public static ShippingStatusCodeEnum fromCode(String c){
        for (ShippingStatusCodeEnum e: values()) {
            if(e.code.compareToIgnoreCase(c) == 0)
                return e;
        }
        return null;
    }

    public String getDescription() {
        return description;
    }
}

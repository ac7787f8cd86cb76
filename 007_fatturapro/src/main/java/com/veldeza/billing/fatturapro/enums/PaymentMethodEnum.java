/*
 * Lists the e-invoice payment methods as constants that each pair an MP code with an Italian
 * label. Jackson reads and writes a method by its code alone: fromCode is the creator and getCode
 * is the JSON value. The lowercase constant names never appear on the wire, so renaming a constant
 * does not change the JSON, but changing a code does.
 */
package com.veldeza.billing.fatturapro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Payment methods of the Italian e-invoice (MP codes), sent as "tipo_pagamento"; the code is
 * what is stored in the billing options and written to JSON.
 */
public enum PaymentMethodEnum {
    /**
     * Constant names are not used for lookup; fromCode matches only on the code, so the order of
     * constants does not matter.
     */
    contanti("MP01", "Contanti"),
    assegno("MP02", "Assegno"),
    assegno_circolare("MP03", "Assegno circolare"),
    contanti_presso_tesoreria("MP04", "Contanti presso Tesoreria"),
    bonifico("MP05", "Bonifico"),
    vaglia_cambiario("MP06", "Vaglia cambiario"),
    bollettino_bancario("MP07", "Bollettino bancario"),
    carta_di_pagamento("MP08", "Carta di pagamento"),
    rid("MP09", "RID"),
    rid_utenze("MP10", "RID utenze"),
    rid_veloce("MP11", "RID veloce"),
    riba("MP12", "RIBA"),
    mav("MP13", "MAV"),
    quietanza_erario("MP14", "Quietanza erario"),
    giroconto("MP15", "Giroconto su conti di contabilit\u00e0 speciale"),
    domiciliazione_bancaria("MP16", "Domiciliazione bancaria"),
    domiciliazione_postale("MP17", "Domiciliazione postale"),
    bollettino_postale("MP18", "Bollettino di c/c postale"),
    sepa_direct_debit("MP19", "SEPA Direct Debit"),
    sepa_direct_debit_core("MP20", "SEPA Direct Debit CORE"),
    sepa_direct_debit_b2b("MP21", "SEPA Direct Debit B2B"),
    trattenuta_su_somme_riscosse("MP22", "Trattenuta su somme gi\u00e0 riscosse"),
    pagopa("MP23", "PagoPA");

    /**
     * Wire form, written by getCode and matched by fromCode; every code is distinct, from MP01 to
     * MP23.
     */
    private final String code;
    /**
     * Human-readable label returned by getName; this is not Enum.name(), which still gives the
     * constant name such as "bonifico".
     */
    private final String name;

    PaymentMethodEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Case-insensitive; an unknown or null code gives null.
     */
    @JsonCreator
    public static PaymentMethodEnum fromCode(String code) {
        // Linear scan over all 23 constants. equalsIgnoreCase is false for a null argument, so
        // null falls through to null. "mp05" matches "MP05" and gives bonifico.
        for (PaymentMethodEnum e : PaymentMethodEnum.values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Serialises as the code, for example "MP05", so a stored option round-trips through fromCode.
     */
    @JsonValue
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

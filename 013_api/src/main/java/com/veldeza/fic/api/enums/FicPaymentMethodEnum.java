/*
 * Ties each payment method constant to a code from MP01 to MP23, which Jackson uses both ways:
 * getCode writes the code out and fromCode reads it back.
 */
package com.veldeza.fic.api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FicPaymentMethodEnum {

    contanti("MP01"),
    assegno("MP02"),
    assegno_circolare("MP03"),
    contanti_presso_tesoreria("MP04"),
    bonifico("MP05"),
    vaglia_cambiario("MP06"),
    bollettino_bancario("MP07"),
    carta_di_pagamento("MP08"),
    RID("MP09"),
    RID_utenze("MP10"),
    RID_veloce("MP11"),
    RIBA("MP12"),
    MAV("MP13"),
    quietanza_erario("MP14"),
    /**
     * Accented letters are legal in Java identifiers, and since JSON carries only the MP code, the
     * constant name never appears in serialized output.
     */
    giroconto_su_conti_di_contabilità_speciale("MP15"),
    domiciliazione_bancaria("MP16"),
    domiciliazione_postale("MP17"),
    bollettino_di_cc_postale("MP18"),
    SEPA_Direct_Debit("MP19"),
    SEPA_Direct_Debit_CORE("MP20"),
    SEPA_Direct_Debit_B2B("MP21"),
    Trattenuta_su_somme_già_riscosse("MP22"),
    PagoPA("MP23"),
    ;


    private final String code;

    FicPaymentMethodEnum(String code) {
        this.code = code;
    }

    /**
     * Scans all 23 constants case-insensitively, so "mp05" resolves to bonifico; an unrecognized
     * or null code returns null instead of throwing.
     */
    @JsonCreator
    public static FicPaymentMethodEnum fromCode(String code) {
        for (FicPaymentMethodEnum type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }

    @JsonValue
    public String getCode() {
        return code;
    }


}

/*
 * Maps each cash-on-delivery payment option to an integer code and an Italian description; Jackson
 * writes a constant as its code and reads it back through create, which scans the constants in
 * order.
 */
package com.veldeza.courier.qapla.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.NoSuchElementException;

public enum QaplaCODPaymentOptionEnum {

    CASH("Contante", 12),
    CHECK1("ASSEGNO INTESTATO AL MITTENTE [BP]", 17),
    CHECK2("ASSEGNO CIRCOLARE INTESTATO ALLA MITTENTE [CM]", 18),
    CHECK3("ASSEGNO BANCARIO INTESTATO ALLA MITTENTE [BM]", 15),
    CHECK4("ASSEGNO CIRCOLARE INTESTATO AL MITTENTE ORIGINALE [OC]", 10),
    CHECK5("ASSEGNO INTESTATO AL MITTENTE ORIGINALE [OM]", 11),
    CHECK6("ASSEGNO BANCARIO INTESTATO CORRIERE CON MANLEVA [BB]", 3),
    CHECK7("ACCETTARE ASSEGNO BANCARIO INTESTATO ALLA MITTENTE COSI COME RILASCIATO [TM]", 19);

    private final Integer code;

    private final String description;

    /**
     * Arguments come description first, then code, the reverse of the field order.
     */
    QaplaCODPaymentOptionEnum(String description, Integer code) {
        this.code = code;
        this.description = description;
    }

    @JsonValue
    public Integer getCode() {
        return code;
    }

    @JsonCreator
    public static QaplaCODPaymentOptionEnum create(Integer code) {
        for (QaplaCODPaymentOptionEnum e : QaplaCODPaymentOptionEnum.values())
            if (e.code.equals(code))
                return e;
        // An unknown code such as 5 raises NoSuchElementException("5"); a null code matches
        // nothing and then throws NullPointerException on toString.
        throw new NoSuchElementException(code.toString());
    }

    public String getDescription() {
        return description;
    }

}

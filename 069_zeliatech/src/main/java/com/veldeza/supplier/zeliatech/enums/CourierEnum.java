/*
 * Maps each courier between three identifiers: a list of one or more short codes, a full display
 * name and a shorter code. Jackson reads a courier from a code string through fromCode and writes
 * it out as its code list.
 */
package com.veldeza.supplier.zeliatech.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.List;

public enum CourierEnum {
    DHL(Arrays.asList("D30"), "DHL EXPRESS", "DHL"),
    TECNOTRANS(Arrays.asList("T44"), "TECNOTRANS S.R.L.", "TECNOTRANS"),
    VT5(Arrays.asList("VT5"), "VT NEXT-DAY DELIVERY - VT5", "VT NEXT-DAY DELIVERY"),
    BARTOLINI(Arrays.asList("B34"), "BRT S.P.A. B34", "BARTOLINI1"),
    ALDIERI_LOMBARDIA(Arrays.asList("A24"), "ALDIERI PROSSIMITÀ LOMBARDIA", "ALDIERI LOMBARDIA"),
    ICARRY(Arrays.asList("I21"), "ICARRY SRL", "ICARRY"),
    LT(Arrays.asList("T99"), "L.T. SOLUTION SRL", "LT"),
    ALDIERI_LAZIO(Arrays.asList("A23"), "ALDIERI PROSSIMITÀ LAZIO", "ALDIERI LAZIO"),
    LOGITECH(Arrays.asList("LG1"), "LOGITECH SRL", "LOGITECH"),
    TYP(Arrays.asList("T01", "T93"), "TYP SRL", "TYP"),
    GLS(Arrays.asList("G28"), "G.L.S. SRL", "GLS");

    /**
     * Usually a single code, but TYP holds two, so a courier is found by membership rather than
     * equality.
     */
    private List<String> code;
    private String name;
    private String srCode;

    private CourierEnum(List<String> code, String name, String srCode) {
        this.code = code;
        this.name = name;
        this.srCode = srCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans constants in declaration order and matches the full display name ignoring case, so
     * "dhl express" gives DHL; returns null when no name matches.
     */
    public static CourierEnum fromName(String c){
        for (CourierEnum e: values()) {
            if(e.name.equalsIgnoreCase(c))
                return e;
        }
        return null;
    }

    /**
     * Returns the first constant whose code list contains the given code ignoring case. For
     * example "t93" and "T01" both give TYP, and an unknown code gives null.
     */
    @JsonCreator
    public static CourierEnum fromCode(String code){
        for (CourierEnum e: values()) {
            if(e.code.stream().filter(c -> c.compareToIgnoreCase(code) == 0).findFirst().orElse(null) != null)
                return e;
        }
        return null;
    }

    @JsonValue
    public List<String> getCode() {
        return code;
    }

    public String getSrCode() {
        return srCode;
    }
}

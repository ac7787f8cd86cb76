/*
 * Maps carrier codes to a display name and an srCode. Jackson reads a courier from a single code
 * string through fromCode and writes it as its list of codes through getCode. Each lookup scans
 * values() in declaration order and returns null when nothing matches.
 */
package com.veldeza.supplier.jacob.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.List;

public enum CourierEnum {

    DHL(Arrays.asList("D30"), "DHL EXPRESS", "DHL"),
    TECNOTRANS(Arrays.asList("T44"), "TECNOTRANS S.R.L.", "TECNOTRANS"),
    VT5(Arrays.asList("VT5"), "VT NEXT-DAY DELIVERY - VT5", "VT NEXT-DAY DELIVERY"),
    BARTOLINI(Arrays.asList("B34"), "BRT S.P.A. B34", "BARTOLINI1"),
    ALDIERI_LOMBARDIA(Arrays.asList("A24"), "ALDIERI PROSSIMIT\u00c0 LOMBARDIA", "ALDIERI LOMBARDIA"),
    ICARRY(Arrays.asList("I21"), "ICARRY SRL", "ICARRY"),
    LT(Arrays.asList("T99"), "L.T. SOLUTION SRL", "LT"),
    ALDIERI_LAZIO(Arrays.asList("A23"), "ALDIERI PROSSIMIT\u00c0 LAZIO", "ALDIERI LAZIO"),
    LOGITECH(Arrays.asList("LG1"), "LOGITECH SRL", "LOGITECH"),
    /**
     * TYP is the only entry with two codes, and fromCode returns it for either one; for example
     * "t93" matches T93 regardless of case.
     */
    TYP(Arrays.asList("T01", "T93"), "TYP SRL", "TYP"),
    GLS(Arrays.asList("G28"), "G.L.S. SRL", "GLS"),
    ;

    /**
     * One or more codes per courier, and any of them identifies it in fromCode.
     */
    private List<String> code;
    private String name;
    private String srCode;

    CourierEnum(List<String> code, String name, String srCode) {
        this.code = code;
        this.name = name;
        this.srCode = srCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the full name, ignoring case; for example "dhl express" gives DHL. A null argument
     * matches nothing, because equalsIgnoreCase(null) is false.
     */
    public static CourierEnum fromName(String c) {
        for (CourierEnum e : values()) {
            if (e.name.equalsIgnoreCase(c))
                return e;
        }
        return null;
    }

    @JsonCreator
    public static CourierEnum fromCode(String code) {
        for (CourierEnum e : values()) {
            // True when any of the entry's codes equals the input, ignoring case. A null input
            // throws NullPointerException from compareToIgnoreCase.
            if (e.code.stream().filter(c -> c.compareToIgnoreCase(code) == 0).findFirst().orElse(null)!=null)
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

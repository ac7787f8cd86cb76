/*
 * The constant name is the single-letter code, and getDescription returns its readable label.
 */
package com.veldeza.fic.api.enums;

public enum FicEIVatTypeEnum {
    I("Immediata"),
    D("Differita"),
    S("split payment")
    ;

    private final String description;
    FicEIVatTypeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Names the three label formats, each paired with a fixed prefix string that getPrefix returns.
 */
package com.veldeza.courier.qapla.enums;

public enum ShippingLabelFormatEnum {

    PDF("PDF_BASE64"),
    
    JPG("JPG_BASE64"),
    
    ZPL("ZPL_BASE64");

    private final String prefix;

    ShippingLabelFormatEnum(String prefix){
        this.prefix = prefix;
    }
    
    public String getPrefix() {
        return prefix;
    }
}

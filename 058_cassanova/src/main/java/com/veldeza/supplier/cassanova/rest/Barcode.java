/*
 * Jackson-bound holder for one barcode entry: its text value, its format and whether it is
 * salable. Unknown JSON fields are skipped on reading, and null fields are left out on writing.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.cassanova.enums.BarcodeFormatEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

/**
 * The barcode information for the products variants.
 *
 * 
 */
public class Barcode {

    private String value;
    /**
     * Under default Jackson settings only the names EAN13 or CODE39 can be read here.
     */
    private BarcodeFormatEnum format;
    private Boolean salable;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public BarcodeFormatEnum getFormat() {
        return format;
    }

    public void setFormat(BarcodeFormatEnum format) {
        this.format = format;
    }

    public Boolean getSalable() {
        return salable;
    }

    public void setSalable(Boolean salable) {
        this.salable = salable;
    }
}

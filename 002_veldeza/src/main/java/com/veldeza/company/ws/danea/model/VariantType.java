/*
 * Binds one variant element of an XML document to four fields by field access, with each child
 * element mapped by its own name. The getters and setters only read or write their field and hold
 * no rules of their own.
 */
package com.veldeza.company.ws.danea.model;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One size/color variant of a product: its barcode and the quantity available.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VariantType", propOrder = {
})
public class VariantType {

    @XmlElement(name = "Size")
    protected String size;
    @XmlElement(name = "Color")
    protected String color;
    @XmlElement(name = "Barcode")
    protected String barcode;
    // BigDecimal keeps a fractional quantity exact, such as 2.5, where a double could round it.
    @XmlElement(name = "AvailableQty")
    protected BigDecimal availableQty;

    public String getSize() {
        return size;
    }

    public void setSize(String value) {
        this.size = value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String value) {
        this.color = value;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String value) {
        this.barcode = value;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal value) {
        this.availableQty = value;
    }

}

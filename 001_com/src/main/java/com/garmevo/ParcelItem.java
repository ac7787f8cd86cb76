/*
 * A JAXB-bound line of a parcel: product name, quantity and SKU, written in that order as set by
 * propOrder. The name and SKU are JAXBElement wrappers that separate a missing element (null) from
 * a nil one, while quantity is a plain Integer.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParcelItem", propOrder = {
    "productName",
    "quantity",
    "sku"
})
public class ParcelItem {

    @XmlElementRef(name = "ProductName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productName;
    // An Integer, not an int, so null means no Quantity element; the setter stores any value as
    // given.
    @XmlElement(name = "Quantity")
    protected Integer quantity;
    @XmlElementRef(name = "Sku", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sku;

    public JAXBElement<String> getProductName() {
        return productName;
    }

    public void setProductName(JAXBElement<String> value) {
        this.productName = value;
    }

    // Returns null when the quantity was never set or was absent in the XML, so unboxing it
    // without a check throws NullPointerException.
    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer value) {
        this.quantity = value;
    }

    public JAXBElement<String> getSku() {
        return sku;
    }

    public void setSku(JAXBElement<String> value) {
        this.sku = value;
    }

}

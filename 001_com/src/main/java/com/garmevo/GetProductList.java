/*
 * Maps the GetProductList root element to an object with an optional header and an optional
 * product filter, serialized header first as propOrder requires. JAXB binds through the fields, so
 * the getters and setters are simple pass-throughs.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "productFilter"
})
@XmlRootElement(name = "GetProductList")
public class GetProductList {

    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Holding a JAXBElement instead of a bare ProductFilter lets an explicit nil element be told
    // apart from an absent one.
    @XmlElementRef(name = "productFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductFilter> productFilter;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<ProductFilter> getProductFilter() {
        return productFilter;
    }

    public void setProductFilter(JAXBElement<ProductFilter> value) {
        this.productFilter = value;
    }

}

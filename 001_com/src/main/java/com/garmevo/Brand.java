package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Brand", propOrder = {
    "brandName"
})
public class Brand {

    // Wrapped in JAXBElement so an absent element (null field) can be told apart from one present
    // with xsi:nil; the element lies in the cdiscount namespace.
    @XmlElementRef(name = "BrandName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> brandName;

    /**
     * Obtient la valeur de la propriété brandName.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getBrandName() {
        // Null here means the element was absent; check getValue() separately.
        return brandName;
    }

    /**
     * Définit la valeur de la propriété brandName.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setBrandName(JAXBElement<String> value) {
        this.brandName = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds this type through its fields, not its accessors, so renaming a field changes nothing
 * in the XML but removing one drops its element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModelFilter", propOrder = {
    "categoryCodeList"
})
public class ModelFilter {

    // Wrapped in JAXBElement so an absent element (null field) can be told apart from an element
    // sent with xsi:nil.
    @XmlElementRef(name = "CategoryCodeList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> categoryCodeList;

    /**
     * Recupère la valeur de la propriété categoryCodeList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public JAXBElement<ArrayOfstring> getCategoryCodeList() {
        return categoryCodeList;
    }

    /**
     * Définit la valeur de la propriété categoryCodeList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public void setCategoryCodeList(JAXBElement<ArrayOfstring> value) {
        this.categoryCodeList = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of the GetAllModelListResponse message in the cdiscount.com namespace; fields are
 * bound directly, so the getter and setter play no part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getAllModelListResult"
})
@XmlRootElement(name = "GetAllModelListResponse")
public class GetAllModelListResponse {

    // The JAXBElement wrapper keeps the element name and nil flag, so an absent element (null
    // field) and an explicitly nil one can be told apart.
    @XmlElementRef(name = "GetAllModelListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductModelListMessage> getAllModelListResult;

    /**
     * Obtient la valeur de la propriété getAllModelListResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ProductModelListMessage }{@code >}
     *     
     */
    public JAXBElement<ProductModelListMessage> getGetAllModelListResult() {
        return getAllModelListResult;
    }

    /**
     * Définit la valeur de la propriété getAllModelListResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ProductModelListMessage }{@code >}
     *     
     */
    public void setGetAllModelListResult(JAXBElement<ProductModelListMessage> value) {
        this.getAllModelListResult = value;
    }

}

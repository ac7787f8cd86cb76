package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for GetModelList; it shares its result type with the all-models response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getModelListResult"
})
@XmlRootElement(name = "GetModelListResponse")
public class GetModelListResponse {

    // The element name differs from GetAllModelListResult even though the payload type is the
    // same.
    @XmlElementRef(name = "GetModelListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductModelListMessage> getModelListResult;

    /**
     * Obtient la valeur de la propriété getModelListResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ProductModelListMessage }{@code >}
     *     
     */
    public JAXBElement<ProductModelListMessage> getGetModelListResult() {
        return getModelListResult;
    }

    /**
     * Définit la valeur de la propriété getModelListResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ProductModelListMessage }{@code >}
     *     
     */
    public void setGetModelListResult(JAXBElement<ProductModelListMessage> value) {
        this.getModelListResult = value;
    }

}

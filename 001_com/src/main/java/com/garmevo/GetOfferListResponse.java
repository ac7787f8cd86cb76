package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for the non-paginated offer list call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getOfferListResult"
})
@XmlRootElement(name = "GetOfferListResponse")
public class GetOfferListResponse {

    // A null field means the result element was absent from the response.
    @XmlElementRef(name = "GetOfferListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferListMessage> getOfferListResult;

    /**
     * Obtient la valeur de la propriété getOfferListResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferListMessage }{@code >}
     *     
     */
    public JAXBElement<OfferListMessage> getGetOfferListResult() {
        return getOfferListResult;
    }

    /**
     * Définit la valeur de la propriété getOfferListResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferListMessage }{@code >}
     *     
     */
    public void setGetOfferListResult(JAXBElement<OfferListMessage> value) {
        this.getOfferListResult = value;
    }

}

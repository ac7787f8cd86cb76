package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for the paginated offer list call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getOfferListPaginatedResult"
})
@XmlRootElement(name = "GetOfferListPaginatedResponse")
public class GetOfferListPaginatedResponse {

    // The element name must match the service tag exactly; a mismatch leaves this field null after
    // unmarshalling.
    @XmlElementRef(name = "GetOfferListPaginatedResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferListPaginatedMessage> getOfferListPaginatedResult;

    /**
     * Obtient la valeur de la propriété getOfferListPaginatedResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferListPaginatedMessage }{@code >}
     *     
     */
    public JAXBElement<OfferListPaginatedMessage> getGetOfferListPaginatedResult() {
        return getOfferListPaginatedResult;
    }

    /**
     * Définit la valeur de la propriété getOfferListPaginatedResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferListPaginatedMessage }{@code >}
     *     
     */
    public void setGetOfferListPaginatedResult(JAXBElement<OfferListPaginatedMessage> value) {
        this.getOfferListPaginatedResult = value;
    }

}

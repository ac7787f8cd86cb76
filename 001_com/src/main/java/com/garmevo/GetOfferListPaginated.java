package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Paginated variant of GetOfferList with the same child names and order but its own root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "offerFilter"
})
@XmlRootElement(name = "GetOfferListPaginated")
public class GetOfferListPaginated {

    // Optional header, omitted when null.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Same element name as in GetOfferList but typed as OfferFilterPaginated, so the two filters
    // cannot be swapped.
    @XmlElementRef(name = "offerFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferFilterPaginated> offerFilter;

    /**
     * Obtient la valeur de la propriété headerMessage.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link HeaderMessage }{@code >}
     *     
     */
    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    /**
     * Définit la valeur de la propriété headerMessage.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link HeaderMessage }{@code >}
     *     
     */
    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    /**
     * Obtient la valeur de la propriété offerFilter.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferFilterPaginated }{@code >}
     *     
     */
    public JAXBElement<OfferFilterPaginated> getOfferFilter() {
        return offerFilter;
    }

    /**
     * Définit la valeur de la propriété offerFilter.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferFilterPaginated }{@code >}
     *     
     */
    public void setOfferFilter(JAXBElement<OfferFilterPaginated> value) {
        this.offerFilter = value;
    }

}

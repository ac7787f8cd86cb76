package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper; propOrder puts the header before the offer filter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "offerFilter"
})
@XmlRootElement(name = "GetOfferList")
public class GetOfferList {

    // Optional header, omitted when null.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Plain offer filter; the paginated request uses the same element name with a different type.
    @XmlElementRef(name = "offerFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferFilter> offerFilter;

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
     *     {@link JAXBElement }{@code <}{@link OfferFilter }{@code >}
     *     
     */
    public JAXBElement<OfferFilter> getOfferFilter() {
        return offerFilter;
    }

    /**
     * Définit la valeur de la propriété offerFilter.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferFilter }{@code >}
     *     
     */
    public void setOfferFilter(JAXBElement<OfferFilter> value) {
        this.offerFilter = value;
    }

}

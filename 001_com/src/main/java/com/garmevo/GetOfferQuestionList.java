package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper; propOrder puts the header before the question filter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "offerQuestionFilter"
})
@XmlRootElement(name = "GetOfferQuestionList")
public class GetOfferQuestionList {

    // Optional header, omitted when null.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Optional question filter; a null field writes no filter element.
    @XmlElementRef(name = "offerQuestionFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferQuestionFilter> offerQuestionFilter;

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
     * Obtient la valeur de la propriété offerQuestionFilter.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferQuestionFilter }{@code >}
     *     
     */
    public JAXBElement<OfferQuestionFilter> getOfferQuestionFilter() {
        return offerQuestionFilter;
    }

    /**
     * Définit la valeur de la propriété offerQuestionFilter.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferQuestionFilter }{@code >}
     *     
     */
    public void setOfferQuestionFilter(JAXBElement<OfferQuestionFilter> value) {
        this.offerQuestionFilter = value;
    }

}

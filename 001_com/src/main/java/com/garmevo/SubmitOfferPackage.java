package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type bound to a root element, so an instance can be marshalled directly as the
 * SubmitOfferPackage request body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "offerPackageRequest"
})
@XmlRootElement(name = "SubmitOfferPackage")
public class SubmitOfferPackage {

    // Null field omits the element; a JAXBElement holding null writes a nil element instead.
    // Callers pick which they need.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // The lowercase element name must match the wire name exactly; changing its case breaks
    // binding.
    @XmlElementRef(name = "offerPackageRequest", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferPackageRequest> offerPackageRequest;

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
     * Obtient la valeur de la propriété offerPackageRequest.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferPackageRequest }{@code >}
     *     
     */
    public JAXBElement<OfferPackageRequest> getOfferPackageRequest() {
        return offerPackageRequest;
    }

    /**
     * Définit la valeur de la propriété offerPackageRequest.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferPackageRequest }{@code >}
     *     
     */
    public void setOfferPackageRequest(JAXBElement<OfferPackageRequest> value) {
        this.offerPackageRequest = value;
    }

}

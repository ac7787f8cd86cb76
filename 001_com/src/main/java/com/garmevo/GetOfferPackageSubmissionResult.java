package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper; propOrder writes the header first, then the package filter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "offerPackageFilter"
})
@XmlRootElement(name = "GetOfferPackageSubmissionResult")
public class GetOfferPackageSubmissionResult {

    // Optional header, omitted when null.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // The element is named offerPackageFilter but holds a PackageFilter; the element name, not the
    // type name, decides the tag.
    @XmlElementRef(name = "offerPackageFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<PackageFilter> offerPackageFilter;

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
     * Obtient la valeur de la propriété offerPackageFilter.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link PackageFilter }{@code >}
     *     
     */
    public JAXBElement<PackageFilter> getOfferPackageFilter() {
        return offerPackageFilter;
    }

    /**
     * Définit la valeur de la propriété offerPackageFilter.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link PackageFilter }{@code >}
     *     
     */
    public void setOfferPackageFilter(JAXBElement<PackageFilter> value) {
        this.offerPackageFilter = value;
    }

}

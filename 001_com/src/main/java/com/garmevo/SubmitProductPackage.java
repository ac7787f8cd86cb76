package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root request element for a product package submission; element order follows propOrder, header
 * first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "productPackageRequest"
})
@XmlRootElement(name = "SubmitProductPackage")
public class SubmitProductPackage {

    // Null leaves the header out entirely; a wrapper around null sends it as nil.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Lowercase name is the wire name and must match case exactly.
    @XmlElementRef(name = "productPackageRequest", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductPackageRequest> productPackageRequest;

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
     * Obtient la valeur de la propriété productPackageRequest.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ProductPackageRequest }{@code >}
     *     
     */
    public JAXBElement<ProductPackageRequest> getProductPackageRequest() {
        return productPackageRequest;
    }

    /**
     * Définit la valeur de la propriété productPackageRequest.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ProductPackageRequest }{@code >}
     *     
     */
    public void setProductPackageRequest(JAXBElement<ProductPackageRequest> value) {
        this.productPackageRequest = value;
    }

}

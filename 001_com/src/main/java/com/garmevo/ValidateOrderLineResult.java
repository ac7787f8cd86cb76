package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Per-line result; element order follows propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateOrderLineResult", propOrder = {
    "errors",
    "sellerProductId",
    "updated"
})
public class ValidateOrderLineResult {

    // Both wrapper and value may be null; treat either as "no errors element" only after checking.
    @XmlElementRef(name = "Errors", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfError> errors;
    @XmlElementRef(name = "SellerProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sellerProductId;
    // Boxed Boolean: null means the element was absent, which differs from false.
    @XmlElement(name = "Updated")
    protected Boolean updated;

    /**
     * Obtient la valeur de la propriété errors.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfError }{@code >}
     *     
     */
    public JAXBElement<ArrayOfError> getErrors() {
        return errors;
    }

    /**
     * Définit la valeur de la propriété errors.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfError }{@code >}
     *     
     */
    public void setErrors(JAXBElement<ArrayOfError> value) {
        this.errors = value;
    }

    /**
     * Obtient la valeur de la propriété sellerProductId.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSellerProductId() {
        return sellerProductId;
    }

    /**
     * Définit la valeur de la propriété sellerProductId.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSellerProductId(JAXBElement<String> value) {
        this.sellerProductId = value;
    }

    /**
     * Obtient la valeur de la propriété updated.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isUpdated() {
        // Returns null when the element was absent, so unboxing directly can throw
        // NullPointerException.
        return updated;
    }

    /**
     * Définit la valeur de la propriété updated.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUpdated(Boolean value) {
        this.updated = value;
    }

}

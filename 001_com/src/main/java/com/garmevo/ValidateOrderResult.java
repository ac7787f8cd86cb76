package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Per-order result; element order follows propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateOrderResult", propOrder = {
    "errors",
    "orderNumber",
    "validateOrderLineResults",
    "validated",
    "warnings"
})
public class ValidateOrderResult {

    // Errors and warnings share the same list type; either may be absent or nil.
    @XmlElementRef(name = "Errors", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfError> errors;
    @XmlElementRef(name = "OrderNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> orderNumber;
    @XmlElementRef(name = "ValidateOrderLineResults", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfValidateOrderLineResult> validateOrderLineResults;
    // Boxed Boolean: null means absent, not false.
    @XmlElement(name = "Validated")
    protected Boolean validated;
    @XmlElementRef(name = "Warnings", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfError> warnings;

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
     * Obtient la valeur de la propriété orderNumber.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getOrderNumber() {
        return orderNumber;
    }

    /**
     * Définit la valeur de la propriété orderNumber.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setOrderNumber(JAXBElement<String> value) {
        this.orderNumber = value;
    }

    /**
     * Obtient la valeur de la propriété validateOrderLineResults.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrderLineResult }{@code >}
     *     
     */
    public JAXBElement<ArrayOfValidateOrderLineResult> getValidateOrderLineResults() {
        return validateOrderLineResults;
    }

    /**
     * Définit la valeur de la propriété validateOrderLineResults.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrderLineResult }{@code >}
     *     
     */
    public void setValidateOrderLineResults(JAXBElement<ArrayOfValidateOrderLineResult> value) {
        this.validateOrderLineResults = value;
    }

    /**
     * Obtient la valeur de la propriété validated.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isValidated() {
        // Returns null when the element was absent, so unboxing directly can throw
        // NullPointerException.
        return validated;
    }

    /**
     * Définit la valeur de la propriété validated.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setValidated(Boolean value) {
        this.validated = value;
    }

    /**
     * Obtient la valeur de la propriété warnings.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfError }{@code >}
     *     
     */
    public JAXBElement<ArrayOfError> getWarnings() {
        return warnings;
    }

    /**
     * Définit la valeur de la propriété warnings.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfError }{@code >}
     *     
     */
    public void setWarnings(JAXBElement<ArrayOfError> value) {
        this.warnings = value;
    }

}

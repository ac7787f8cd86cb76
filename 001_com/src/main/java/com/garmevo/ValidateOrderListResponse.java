package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root reply element for order validation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "validateOrderListResult"
})
@XmlRootElement(name = "ValidateOrderListResponse")
public class ValidateOrderListResponse {

    // Both wrapper and wrapped value may be null; check each before use.
    @XmlElementRef(name = "ValidateOrderListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ValidationResultMessage> validateOrderListResult;

    /**
     * Obtient la valeur de la propriété validateOrderListResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ValidationResultMessage }{@code >}
     *     
     */
    public JAXBElement<ValidationResultMessage> getValidateOrderListResult() {
        return validateOrderListResult;
    }

    /**
     * Définit la valeur de la propriété validateOrderListResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ValidationResultMessage }{@code >}
     *     
     */
    public void setValidateOrderListResult(JAXBElement<ValidationResultMessage> value) {
        this.validateOrderListResult = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root request element for order validation, header first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "validateOrderListMessage"
})
@XmlRootElement(name = "ValidateOrderList")
public class ValidateOrderList {

    // Null omits the header; a wrapper holding null sends it as nil.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Lowercase name is the wire name and must match case exactly.
    @XmlElementRef(name = "validateOrderListMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ValidateOrderListMessage> validateOrderListMessage;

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
     * Obtient la valeur de la propriété validateOrderListMessage.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ValidateOrderListMessage }{@code >}
     *     
     */
    public JAXBElement<ValidateOrderListMessage> getValidateOrderListMessage() {
        return validateOrderListMessage;
    }

    /**
     * Définit la valeur de la propriété validateOrderListMessage.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ValidateOrderListMessage }{@code >}
     *     
     */
    public void setValidateOrderListMessage(JAXBElement<ValidateOrderListMessage> value) {
        this.validateOrderListMessage = value;
    }

}

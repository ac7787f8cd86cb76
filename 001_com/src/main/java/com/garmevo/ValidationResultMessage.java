package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ValidationResultMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ValidationResultMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="ValidateOrderResults" type="{http://schemas.microsoft.com/Message}ArrayOfValidateOrderResult" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidationResultMessage", propOrder = {
    "validateOrderResults"
})
public class ValidationResultMessage
    extends ServiceBaseAPIMessage
{

    // The element is wrapped in a JAXBElement so an absent element (null field) can be told apart
    // from one sent with xsi:nil; required = false lets the message unmarshal without it.
    @XmlElementRef(name = "ValidateOrderResults", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfValidateOrderResult> validateOrderResults;

    /**
     * Gets the value of the validateOrderResults property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrderResult }{@code >}
     *     
     */
    public JAXBElement<ArrayOfValidateOrderResult> getValidateOrderResults() {
        // May return null when the element was absent; a non-null wrapper may still hold a nil
        // value.
        return validateOrderResults;
    }

    /**
     * Sets the value of the validateOrderResults property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrderResult }{@code >}
     *     
     */
    public void setValidateOrderResults(JAXBElement<ArrayOfValidateOrderResult> value) {
        // Passing null drops the element from the marshalled output entirely rather than emitting
        // it as nil.
        this.validateOrderResults = value;
    }

}

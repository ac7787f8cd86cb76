package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for GetBrandList; like the other requests, it carries only the header.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage"
})
@XmlRootElement(name = "GetBrandList")
public class GetBrandList {

    // Null leaves the header out; wrap a null value to send it as nil instead.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;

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

}

/*
 * Maps the GetSellerIndicators root element to an object whose only content is an optional header
 * element, bound by field access.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage"
})
@XmlRootElement(name = "GetSellerIndicators")
public class GetSellerIndicators {

    // When null, marshalling writes an empty GetSellerIndicators element with no header child.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    // Replaces the header wrapper as given.
    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

}

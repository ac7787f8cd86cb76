/*
 * Maps the GetProductListByIdentifier root element to an object holding an optional header and an
 * optional identifier request, marshalled in that order. Unlike the filter-based list types, its
 * second child carries an IdentifierRequest payload.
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
    "headerMessage",
    "identifierRequest"
})
@XmlRootElement(name = "GetProductListByIdentifier")
public class GetProductListByIdentifier {

    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Declared with required = false, so the element may be missing and this field then stays
    // null.
    @XmlElementRef(name = "identifierRequest", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<IdentifierRequest> identifierRequest;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<IdentifierRequest> getIdentifierRequest() {
        return identifierRequest;
    }

    // Overwrites the previous wrapper; nothing is checked.
    public void setIdentifierRequest(JAXBElement<IdentifierRequest> value) {
        this.identifierRequest = value;
    }

}

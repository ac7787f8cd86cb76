/*
 * Forms the request for generating a discussion mail GUID: a top-level GenerateDiscussionMailGuid
 * element holding an optional header and an optional request message. The empty XmlType name makes
 * the type anonymous, so it appears in XML only through this root element.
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
    "request"
})
@XmlRootElement(name = "GenerateDiscussionMailGuid")
public class GenerateDiscussionMailGuid {

    // Both children are wrappers, so each is omitted when null or sent as nil when flagged. The
    // headerMessage element name begins in lower case, unlike most element names in these types.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    @XmlElementRef(name = "request", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<DiscussionMailGuidCreationRequestMessage> request;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<DiscussionMailGuidCreationRequestMessage> getRequest() {
        return request;
    }

    public void setRequest(JAXBElement<DiscussionMailGuidCreationRequestMessage> value) {
        this.request = value;
    }

}

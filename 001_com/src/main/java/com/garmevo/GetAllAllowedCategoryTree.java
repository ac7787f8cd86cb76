/*
 * Forms the top-level GetAllAllowedCategoryTree request, whose only content is an optional header
 * message; no other parameter is sent.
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
@XmlRootElement(name = "GetAllAllowedCategoryTree")
public class GetAllAllowedCategoryTree {

    // A null field sends the request element empty, while a wrapper flagged nil sends
    // headerMessage as xsi:nil.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

}

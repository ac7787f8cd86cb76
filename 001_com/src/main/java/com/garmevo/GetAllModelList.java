/*
 * Forms the top-level GetAllModelList request; like the category tree request, it carries only an
 * optional header and no other input.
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
@XmlRootElement(name = "GetAllModelList")
public class GetAllModelList {

    // A null field omits headerMessage entirely. Wrap a header to send it, or flag the wrapper nil
    // to send an explicit nil element.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

}

/*
 * Maps the GetRelaysFileSubmissionResult root element to an object holding an optional header and
 * an optional relays file filter, marshalled in that propOrder sequence. Access goes through the
 * fields, so the accessors add no logic.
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
    "relaysFileFilter"
})
@XmlRootElement(name = "GetRelaysFileSubmissionResult")
public class GetRelaysFileSubmissionResult {

    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // The RelaysFileFilter payload sits in a JAXBElement, which lets an explicitly nil element
    // differ from one that is absent.
    @XmlElementRef(name = "relaysFileFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<RelaysFileFilter> relaysFileFilter;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<RelaysFileFilter> getRelaysFileFilter() {
        return relaysFileFilter;
    }

    // Stores the given wrapper as is.
    public void setRelaysFileFilter(JAXBElement<RelaysFileFilter> value) {
        this.relaysFileFilter = value;
    }

}

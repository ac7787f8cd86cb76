/*
 * Maps the GetOrderList root element to an object carrying an optional header and an optional
 * order filter, written in that order as propOrder fixes it; reading and writing go straight to
 * the fields.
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
    "orderFilter"
})
@XmlRootElement(name = "GetOrderList")
public class GetOrderList {

    // Null when the header element was absent on unmarshalling; the JAXBElement also carries the
    // element's qualified name.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    @XmlElementRef(name = "orderFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderFilter> orderFilter;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<OrderFilter> getOrderFilter() {
        return orderFilter;
    }

    // Stored without checks or copying.
    public void setOrderFilter(JAXBElement<OrderFilter> value) {
        this.orderFilter = value;
    }

}

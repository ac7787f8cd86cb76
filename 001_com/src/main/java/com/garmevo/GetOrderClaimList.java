/*
 * Maps the GetOrderClaimList root element to an object with two optional children, marshalled in
 * the propOrder sequence headerMessage then orderClaimFilter. Field access lets JAXB fill the
 * fields directly, so the accessors only pass wrappers through.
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
    "orderClaimFilter"
})
@XmlRootElement(name = "GetOrderClaimList")
public class GetOrderClaimList {

    // Wrapping the value in JAXBElement keeps the element name and any nil marker with it;
    // required = false lets the element be left out.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    @XmlElementRef(name = "orderClaimFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderClaimFilter> orderClaimFilter;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<OrderClaimFilter> getOrderClaimFilter() {
        return orderClaimFilter;
    }

    // A null value here drops the filter element from marshalled output.
    public void setOrderClaimFilter(JAXBElement<OrderClaimFilter> value) {
        this.orderClaimFilter = value;
    }

}

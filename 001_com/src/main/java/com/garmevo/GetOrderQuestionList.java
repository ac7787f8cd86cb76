/*
 * Maps the GetOrderQuestionList root element to an object with two optional children, a header and
 * an order question filter, emitted in propOrder sequence. Both are JAXBElement wrappers, so a
 * caller can set an element that is present but nil as distinct from one left null and omitted.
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
    "orderQuestionFilter"
})
@XmlRootElement(name = "GetOrderQuestionList")
public class GetOrderQuestionList {

    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    @XmlElementRef(name = "orderQuestionFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderQuestionFilter> orderQuestionFilter;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<OrderQuestionFilter> getOrderQuestionFilter() {
        return orderQuestionFilter;
    }

    // Replaces any filter set earlier; no validation happens here.
    public void setOrderQuestionFilter(JAXBElement<OrderQuestionFilter> value) {
        this.orderQuestionFilter = value;
    }

}

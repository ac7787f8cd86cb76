/*
 * Maps the GetOrderListResponse root element to an object with a single optional child holding an
 * OrderListMessage.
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
    "getOrderListResult"
})
@XmlRootElement(name = "GetOrderListResponse")
public class GetOrderListResponse {

    // Named GetOrderListResult in XML but getOrderListResult in Java; because the binding is an
    // element reference, the name written out comes from the JAXBElement itself.
    @XmlElementRef(name = "GetOrderListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderListMessage> getOrderListResult;

    public JAXBElement<OrderListMessage> getGetOrderListResult() {
        return getOrderListResult;
    }

    public void setGetOrderListResult(JAXBElement<OrderListMessage> value) {
        this.getOrderListResult = value;
    }

}

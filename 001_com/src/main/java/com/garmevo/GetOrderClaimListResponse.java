/*
 * Maps the GetOrderClaimListResponse root element to an object holding one optional child whose
 * payload is an OrderClaimListMessage.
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
    "getOrderClaimListResult"
})
@XmlRootElement(name = "GetOrderClaimListResponse")
public class GetOrderClaimListResponse {

    // The XML element is GetOrderClaimListResult with a capital G while the field starts
    // lowercase, which is why the accessors read getGet and setGet.
    @XmlElementRef(name = "GetOrderClaimListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderClaimListMessage> getOrderClaimListResult;

    public JAXBElement<OrderClaimListMessage> getGetOrderClaimListResult() {
        return getOrderClaimListResult;
    }

    public void setGetOrderClaimListResult(JAXBElement<OrderClaimListMessage> value) {
        this.getOrderClaimListResult = value;
    }

}

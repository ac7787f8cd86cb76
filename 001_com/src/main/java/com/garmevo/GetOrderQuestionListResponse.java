/*
 * Maps the GetOrderQuestionListResponse root element to an object holding one optional
 * OrderQuestionListMessage child, read and written through the field.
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
    "getOrderQuestionListResult"
})
@XmlRootElement(name = "GetOrderQuestionListResponse")
public class GetOrderQuestionListResponse {

    @XmlElementRef(name = "GetOrderQuestionListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderQuestionListMessage> getOrderQuestionListResult;

    public JAXBElement<OrderQuestionListMessage> getGetOrderQuestionListResult() {
        return getOrderQuestionListResult;
    }

    // Accepts any JAXBElement of that payload type; the element name marshalled is the one the
    // wrapper carries, and null leaves the result out.
    public void setGetOrderQuestionListResult(JAXBElement<OrderQuestionListMessage> value) {
        this.getOrderQuestionListResult = value;
    }

}

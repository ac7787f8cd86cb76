/*
 * Maps the GetProductListResponse root element to an object with one optional child holding a
 * ProductListMessage, bound through the field.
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
    "getProductListResult"
})
@XmlRootElement(name = "GetProductListResponse")
public class GetProductListResponse {

    // Null after unmarshalling means the GetProductListResult element was not in the document;
    // otherwise the wrapper gives both the name and the payload.
    @XmlElementRef(name = "GetProductListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductListMessage> getProductListResult;

    public JAXBElement<ProductListMessage> getGetProductListResult() {
        return getProductListResult;
    }

    public void setGetProductListResult(JAXBElement<ProductListMessage> value) {
        this.getProductListResult = value;
    }

}

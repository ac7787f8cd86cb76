/*
 * Maps the GetProductListByIdentifierResponse root element to an object with one optional child
 * whose payload is a ProductListByIdentifierMessage.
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
    "getProductListByIdentifierResult"
})
@XmlRootElement(name = "GetProductListByIdentifierResponse")
public class GetProductListByIdentifierResponse {

    // In XML the child is GetProductListByIdentifierResult with a capital G; the field name keeps
    // a lowercase g, which yields the getGet and setGet accessor names.
    @XmlElementRef(name = "GetProductListByIdentifierResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductListByIdentifierMessage> getProductListByIdentifierResult;

    public JAXBElement<ProductListByIdentifierMessage> getGetProductListByIdentifierResult() {
        return getProductListByIdentifierResult;
    }

    // Null omits the child on output.
    public void setGetProductListByIdentifierResult(JAXBElement<ProductListByIdentifierMessage> value) {
        this.getProductListByIdentifierResult = value;
    }

}

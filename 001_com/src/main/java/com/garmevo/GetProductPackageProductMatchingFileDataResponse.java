/*
 * Maps the GetProductPackageProductMatchingFileDataResponse root element to an object with one
 * optional child whose payload is a ProductMatchingFileMessage.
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
    "getProductPackageProductMatchingFileDataResult"
})
@XmlRootElement(name = "GetProductPackageProductMatchingFileDataResponse")
public class GetProductPackageProductMatchingFileDataResponse {

    // The element is GetProductPackageProductMatchingFileDataResult, capitalized, while the field
    // is lowercase; that mismatch is why the accessors are named getGet and setGet.
    @XmlElementRef(name = "GetProductPackageProductMatchingFileDataResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductMatchingFileMessage> getProductPackageProductMatchingFileDataResult;

    public JAXBElement<ProductMatchingFileMessage> getGetProductPackageProductMatchingFileDataResult() {
        return getProductPackageProductMatchingFileDataResult;
    }

    // Passing null drops the child from marshalled output; no check is made on the wrapper's name.
    public void setGetProductPackageProductMatchingFileDataResult(JAXBElement<ProductMatchingFileMessage> value) {
        this.getProductPackageProductMatchingFileDataResult = value;
    }

}

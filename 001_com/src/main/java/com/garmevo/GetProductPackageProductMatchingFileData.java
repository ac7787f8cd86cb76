/*
 * Maps the GetProductPackageProductMatchingFileData root element to an object holding an optional
 * header and an optional package filter, marshalled header first. The filter's payload type is
 * PackageFilter even though the element and field are called productPackageFilter.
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
    "productPackageFilter"
})
@XmlRootElement(name = "GetProductPackageProductMatchingFileData")
public class GetProductPackageProductMatchingFileData {

    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // The XML element name productPackageFilter comes from the annotation and the wrapper, not
    // from the PackageFilter class name.
    @XmlElementRef(name = "productPackageFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<PackageFilter> productPackageFilter;

    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    public JAXBElement<PackageFilter> getProductPackageFilter() {
        return productPackageFilter;
    }

    // Stores the reference as passed.
    public void setProductPackageFilter(JAXBElement<PackageFilter> value) {
        this.productPackageFilter = value;
    }

}

/*
 * JAXB request type holding one optional string, the full path of a product package zip, in the
 * service namespace.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductPackageRequest", propOrder = {
    "zipFileFullPath"
})
public class ProductPackageRequest {

    // No accessor is declared, so only JAXB field access or code in this package or a subclass
    // reads or sets it.
    @XmlElementRef(name = "ZipFileFullPath", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> zipFileFullPath;

}

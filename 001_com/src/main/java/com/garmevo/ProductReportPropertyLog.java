/*
 * JAXB record of one property-level entry in a product report: a message, the property name and
 * code, and an error text. Each member is an optional string element reference in the service
 * namespace.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductReportPropertyLog", propOrder = {
    "logMessage",
    "name",
    "propertyCode",
    "propertyError"
})
public class ProductReportPropertyLog {

    // Every member is wrapped in JAXBElement with required set to false. Null means the element
    // was absent, while a wrapped nil value is still possible.
    @XmlElementRef(name = "LogMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> logMessage;
    @XmlElementRef(name = "Name", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;
    @XmlElementRef(name = "PropertyCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> propertyCode;
    @XmlElementRef(name = "PropertyError", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> propertyError;

}

/*
 * JAXB record of the integration result for one product: log time, integration status,
 * per-property logs, SKU and a validated flag. The propOrder fixes the XML element order, which is
 * alphabetical here.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductReportLog", propOrder = {
    "logDate",
    "productIntegrationStatus",
    "propertyList",
    "sku",
    "validated"
})
public class ProductReportLog {

    // Bound as an xsd dateTime. It is a plain element rather than an element reference, so a null
    // value simply leaves it out.
    @XmlElement(name = "LogDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar logDate;
    // The status stays a free string inside a JAXBElement, not an enum, so any status text the
    // service sends is kept.
    @XmlElementRef(name = "ProductIntegrationStatus", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productIntegrationStatus;
    @XmlElementRef(name = "PropertyList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfProductReportPropertyLog> propertyList;
    @XmlElementRef(name = "SKU", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sku;
    // A boxed Boolean, so null means the element was absent rather than false.
    @XmlElement(name = "Validated")
    protected Boolean validated;

}

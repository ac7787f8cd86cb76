package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for OfferReportLog complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferReportLog", propOrder = {
    "logDate",
    "offerIntegrationStatus",
    "productEan",
    "propertyList",
    "sellerProductId",
    "sku",
    "validated"
})
public class OfferReportLog {

    // Mapped as xsd:dateTime; the calendar may or may not carry a timezone, so comparing two log
    // dates may need normalising first.
    @XmlElement(name = "LogDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar logDate;
    // The status is kept as a plain string, not an enum, so any value the service sends is
    // accepted without a conversion error.
    @XmlElementRef(name = "OfferIntegrationStatus", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> offerIntegrationStatus;
    // The element name here is ProductEan, unlike ProductEAN in OfferQuestion; the names must
    // match the schema exactly or the element is not bound.
    @XmlElementRef(name = "ProductEan", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productEan;
    // Holds the per-property log entries; null when the element is absent.
    @XmlElementRef(name = "PropertyList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOfferReportPropertyLog> propertyList;
    @XmlElementRef(name = "SellerProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sellerProductId;
    // A JAXBElement, so it can tell an absent Sku from a nil one.
    @XmlElementRef(name = "Sku", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sku;
    // A boxed Boolean, so null means the element was absent, not false.
    @XmlElement(name = "Validated")
    protected Boolean validated;

    /**
     * Gets the value of the logDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLogDate() {
        return logDate;
    }

    /**
     * Sets the value of the logDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLogDate(XMLGregorianCalendar value) {
        this.logDate = value;
    }

    /**
     * Gets the value of the offerIntegrationStatus property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getOfferIntegrationStatus() {
        return offerIntegrationStatus;
    }

    /**
     * Sets the value of the offerIntegrationStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setOfferIntegrationStatus(JAXBElement<String> value) {
        this.offerIntegrationStatus = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the productEan property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getProductEan() {
        return productEan;
    }

    /**
     * Sets the value of the productEan property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setProductEan(JAXBElement<String> value) {
        this.productEan = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the propertyList property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferReportPropertyLog }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOfferReportPropertyLog> getPropertyList() {
        return propertyList;
    }

    /**
     * Sets the value of the propertyList property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferReportPropertyLog }{@code >}
     *     
     */
    public void setPropertyList(JAXBElement<ArrayOfOfferReportPropertyLog> value) {
        this.propertyList = ((JAXBElement<ArrayOfOfferReportPropertyLog> ) value);
    }

    /**
     * Gets the value of the sellerProductId property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSellerProductId() {
        return sellerProductId;
    }

    /**
     * Sets the value of the sellerProductId property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSellerProductId(JAXBElement<String> value) {
        this.sellerProductId = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the sku property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSku() {
        return sku;
    }

    /**
     * Sets the value of the sku property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSku(JAXBElement<String> value) {
        this.sku = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the validated property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isValidated() {
        // Returns null when Validated was not sent; unboxing it straight into a boolean would
        // throw a NullPointerException.
        return validated;
    }

    /**
     * Sets the value of the validated property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setValidated(Boolean value) {
        this.validated = value;
    }

}

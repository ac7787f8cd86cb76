package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for Voucher complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Voucher">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CreateDate" type="{http://schemas.microsoft.com/2003/10/Serialization/}dateTime" minOccurs="0"/>
 *         &lt;element name="RefundInformation" type="{http://www.garmevo.com}RefundInformation" nillable="true"/>
 *         &lt;element name="Source" type="{http://www.garmevo.com}VoucherSourceActor" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Voucher", propOrder = {
    "createDate",
    "refundInformation",
    "source"
})
public class Voucher {

    // Optional element; wrapping in JAXBElement keeps an absent date (null field) distinct from
    // one explicitly sent as nil.
    @XmlElementRef(name = "CreateDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> createDate;
    // Required but nillable: the element is always written, and a null field is marshalled as
    // xsi:nil rather than omitted, so callers must not rely on its absence.
    @XmlElement(name = "RefundInformation", required = true, nillable = true)
    protected RefundInformation refundInformation;
    // Optional source; an unknown text value fails enum conversion when unmarshalling rather than
    // producing a new constant.
    @XmlElementRef(name = "Source", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<VoucherSourceActor> source;

    /**
     * Gets the value of the createDate property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getCreateDate() {
        return createDate;
    }

    /**
     * Sets the value of the createDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setCreateDate(JAXBElement<XMLGregorianCalendar> value) {
        this.createDate = value;
    }

    /**
     * Gets the value of the refundInformation property.
     * 
     * @return
     *     possible object is
     *     {@link RefundInformation }
     *     
     */
    public RefundInformation getRefundInformation() {
        // May be null when the message carried RefundInformation as nil.
        return refundInformation;
    }

    /**
     * Sets the value of the refundInformation property.
     * 
     * @param value
     *     allowed object is
     *     {@link RefundInformation }
     *     
     */
    public void setRefundInformation(RefundInformation value) {
        // Setting null still produces the element, marked nil, on output.
        this.refundInformation = value;
    }

    /**
     * Gets the value of the source property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link VoucherSourceActor }{@code >}
     *     
     */
    public JAXBElement<VoucherSourceActor> getSource() {
        // Null when the element was absent from the voucher.
        return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link VoucherSourceActor }{@code >}
     *     
     */
    public void setSource(JAXBElement<VoucherSourceActor> value) {
        this.source = value;
    }

}

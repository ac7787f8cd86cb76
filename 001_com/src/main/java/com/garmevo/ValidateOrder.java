package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound type; propOrder fixes element order on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateOrder", propOrder = {
    "carrierName",
    "orderLineList",
    "orderNumber",
    "orderState",
    "trackingNumber",
    "trackingUrl"
})
public class ValidateOrder {

    // JAXBElement keeps "omitted" (null field) apart from "sent as nil" (wrapper holding null).
    @XmlElementRef(name = "CarrierName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> carrierName;
    // The list wrapper type carries the lines; a null field sends no lines element at all.
    @XmlElementRef(name = "OrderLineList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfValidateOrderLine> orderLineList;
    @XmlElementRef(name = "OrderNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> orderNumber;
    // Written as the enum's string form; a null value omits the element, and an unknown string on
    // input does not map to a constant.
    @XmlElement(name = "OrderState")
    @XmlSchemaType(name = "string")
    protected OrderStateEnum orderState;
    // Same rule as the other wrapped strings: null omits, wrapped null sends nil.
    @XmlElementRef(name = "TrackingNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> trackingNumber;
    @XmlElementRef(name = "TrackingUrl", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> trackingUrl;

    /**
     * Obtient la valeur de la propriété carrierName.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getCarrierName() {
        return carrierName;
    }

    /**
     * Définit la valeur de la propriété carrierName.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setCarrierName(JAXBElement<String> value) {
        this.carrierName = value;
    }

    /**
     * Obtient la valeur de la propriété orderLineList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrderLine }{@code >}
     *     
     */
    public JAXBElement<ArrayOfValidateOrderLine> getOrderLineList() {
        return orderLineList;
    }

    /**
     * Définit la valeur de la propriété orderLineList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrderLine }{@code >}
     *     
     */
    public void setOrderLineList(JAXBElement<ArrayOfValidateOrderLine> value) {
        this.orderLineList = value;
    }

    /**
     * Obtient la valeur de la propriété orderNumber.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getOrderNumber() {
        return orderNumber;
    }

    /**
     * Définit la valeur de la propriété orderNumber.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setOrderNumber(JAXBElement<String> value) {
        this.orderNumber = value;
    }

    /**
     * Obtient la valeur de la propriété orderState.
     * 
     * @return
     *     possible object is
     *     {@link OrderStateEnum }
     *     
     */
    public OrderStateEnum getOrderState() {
        return orderState;
    }

    /**
     * Définit la valeur de la propriété orderState.
     * 
     * @param value
     *     allowed object is
     *     {@link OrderStateEnum }
     *     
     */
    public void setOrderState(OrderStateEnum value) {
        this.orderState = value;
    }

    /**
     * Obtient la valeur de la propriété trackingNumber.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTrackingNumber() {
        return trackingNumber;
    }

    /**
     * Définit la valeur de la propriété trackingNumber.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTrackingNumber(JAXBElement<String> value) {
        this.trackingNumber = value;
    }

    /**
     * Obtient la valeur de la propriété trackingUrl.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTrackingUrl() {
        return trackingUrl;
    }

    /**
     * Définit la valeur de la propriété trackingUrl.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTrackingUrl(JAXBElement<String> value) {
        this.trackingUrl = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Carries only the order list; a null field sends an empty message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateOrderListMessage", propOrder = {
    "orderList"
})
public class ValidateOrderListMessage {

    // Null omits the list; wrapped null sends it as nil.
    @XmlElementRef(name = "OrderList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfValidateOrder> orderList;

    /**
     * Obtient la valeur de la propriété orderList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrder }{@code >}
     *     
     */
    public JAXBElement<ArrayOfValidateOrder> getOrderList() {
        return orderList;
    }

    /**
     * Définit la valeur de la propriété orderList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfValidateOrder }{@code >}
     *     
     */
    public void setOrderList(JAXBElement<ArrayOfValidateOrder> value) {
        this.orderList = value;
    }

}

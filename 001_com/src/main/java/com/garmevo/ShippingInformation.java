package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds this class through its fields, not the accessors, so renaming a field is safe but
 * changing an annotation name changes the XML element. propOrder fixes the order elements are
 * written in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShippingInformation", propOrder = {
    "additionalShippingCharges",
    "deliveryMode",
    "maxLeadTime",
    "minLeadTime",
    "shippingCharges"
})
public class ShippingInformation {

    // Plain element with no nillable flag: a null value is simply omitted on output, and an absent
    // element reads back as null.
    @XmlElement(name = "AdditionalShippingCharges")
    protected BigDecimal additionalShippingCharges;
    // Wrapped in JAXBElement so that "absent" (null field) and "present but nil" (element whose
    // value is null) stay distinct; the factory for this element lives in the namespace given
    // here.
    @XmlElementRef(name = "DeliveryMode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<DeliveryModeInformation> deliveryMode;
    // Boxed Integer so an absent element reads as null rather than zero; no check here that this
    // is at least minLeadTime.
    @XmlElement(name = "MaxLeadTime")
    protected Integer maxLeadTime;
    @XmlElement(name = "MinLeadTime")
    protected Integer minLeadTime;
    // BigDecimal keeps the exact decimal text of the amount, avoiding binary rounding of charges.
    @XmlElement(name = "ShippingCharges")
    protected BigDecimal shippingCharges;

    /**
     * Obtient la valeur de la propriété additionalShippingCharges.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAdditionalShippingCharges() {
        return additionalShippingCharges;
    }

    /**
     * Définit la valeur de la propriété additionalShippingCharges.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setAdditionalShippingCharges(BigDecimal value) {
        this.additionalShippingCharges = value;
    }

    /**
     * Obtient la valeur de la propriété deliveryMode.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link DeliveryModeInformation }{@code >}
     *     
     */
    public JAXBElement<DeliveryModeInformation> getDeliveryMode() {
        return deliveryMode;
    }

    /**
     * Définit la valeur de la propriété deliveryMode.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link DeliveryModeInformation }{@code >}
     *     
     */
    public void setDeliveryMode(JAXBElement<DeliveryModeInformation> value) {
        this.deliveryMode = value;
    }

    /**
     * Obtient la valeur de la propriété maxLeadTime.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaxLeadTime() {
        return maxLeadTime;
    }

    /**
     * Définit la valeur de la propriété maxLeadTime.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxLeadTime(Integer value) {
        this.maxLeadTime = value;
    }

    /**
     * Obtient la valeur de la propriété minLeadTime.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMinLeadTime() {
        return minLeadTime;
    }

    /**
     * Définit la valeur de la propriété minLeadTime.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMinLeadTime(Integer value) {
        this.minLeadTime = value;
    }

    /**
     * Obtient la valeur de la propriété shippingCharges.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getShippingCharges() {
        return shippingCharges;
    }

    /**
     * Définit la valeur de la propriété shippingCharges.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setShippingCharges(BigDecimal value) {
        this.shippingCharges = value;
    }

}

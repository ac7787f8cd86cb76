package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Carrier", propOrder = {
    "carrierId",
    "defaultURL",
    "name"
})
public class Carrier {

    // Boxed Integer, so null means the element is omitted rather than written as 0.
    @XmlElement(name = "CarrierId")
    protected Integer carrierId;
    // JAXBElement keeps "absent" (null field) distinct from "present but nil"; required = false
    // lets the element be omitted.
    @XmlElementRef(name = "DefaultURL", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> defaultURL;
    // Same JAXBElement handling as defaultURL; the element is bound in the cdiscount namespace.
    @XmlElementRef(name = "Name", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;

    /**
     * Obtient la valeur de la propriété carrierId.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getCarrierId() {
        // Null when the element was absent; callers must not unbox without a check.
        return carrierId;
    }

    /**
     * Définit la valeur de la propriété carrierId.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setCarrierId(Integer value) {
        this.carrierId = value;
    }

    /**
     * Obtient la valeur de la propriété defaultURL.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getDefaultURL() {
        // Null field means no element; a non-null wrapper may still hold a nil value.
        return defaultURL;
    }

    /**
     * Définit la valeur de la propriété defaultURL.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setDefaultURL(JAXBElement<String> value) {
        this.defaultURL = value;
    }

    /**
     * Obtient la valeur de la propriété name.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getName() {
        // Null field means no element; a non-null wrapper may still hold a nil value.
        return name;
    }

    /**
     * Définit la valeur de la propriété name.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setName(JAXBElement<String> value) {
        this.name = value;
    }

}

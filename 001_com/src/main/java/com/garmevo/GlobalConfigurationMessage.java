package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Carrier configuration response; inherits the common status fields from ServiceBaseAPIMessage and
 * adds only the carrier list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GlobalConfigurationMessage", propOrder = {"carrierList"})
public class GlobalConfigurationMessage
    extends ServiceBaseAPIMessage
{

    // The element name is capitalised on the wire while the field is not; renaming the field is
    // safe, changing the name attribute breaks binding.
    @XmlElementRef(name = "CarrierList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfCarrier> carrierList;

    /**
     * Obtient la valeur de la proprit√© carrierList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfCarrier }{@code >}
     *     
     */
    public JAXBElement<ArrayOfCarrier> getCarrierList() {
        return carrierList;
    }

    /**
     * D√©finit la valeur de la proprit√© carrierList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfCarrier }{@code >}
     *     
     */
    public void setCarrierList(JAXBElement<ArrayOfCarrier> value) {
        this.carrierList = ((JAXBElement<ArrayOfCarrier> ) value);
    }

}

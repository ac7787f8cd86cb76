package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This type lives in a different namespace from the rest of the package, so its element names must
 * keep that namespace when marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubjectLocality", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "address",
    "dnsName"
})
public class SubjectLocality {

    // Required and nillable: the element is always written, and a null value is sent as an
    // explicit nil element rather than left out.
    @XmlElement(name = "Address", required = true, nillable = true)
    protected String address;
    // Same rule as address: null becomes a nil element, never an omitted one.
    @XmlElement(name = "DnsName", required = true, nillable = true)
    protected String dnsName;

    /**
     * Obtient la valeur de la propriété address.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAddress() {
        return address;
    }

    /**
     * Définit la valeur de la propriété address.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAddress(String value) {
        this.address = value;
    }

    /**
     * Obtient la valeur de la propriété dnsName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDnsName() {
        return dnsName;
    }

    /**
     * Définit la valeur de la propriété dnsName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDnsName(String value) {
        this.dnsName = value;
    }

}

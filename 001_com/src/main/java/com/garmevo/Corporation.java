/*
 * Corporation record with optional code and name wrappers and a boxed numeric id. JAXB reads and
 * writes the fields directly.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Corporation", propOrder = {
    "corporationCode",
    "corporationId",
    "corporationName"
})
public class Corporation {

    @XmlElementRef(name = "CorporationCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> corporationCode;
    // A plain Integer and not a wrapper, so an absent element simply leaves it null.
    @XmlElement(name = "CorporationId")
    protected Integer corporationId;
    @XmlElementRef(name = "CorporationName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> corporationName;

}

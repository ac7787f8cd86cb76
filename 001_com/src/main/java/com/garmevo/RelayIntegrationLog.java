/*
 * JAXB entry for one relay in a relay integration report, holding only an optional relay id
 * string.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayIntegrationLog", propOrder = {
    "relayId"
})
public class RelayIntegrationLog {

    // Null means no RelayId element was present.
    @XmlElementRef(name = "RelayId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> relayId;

}

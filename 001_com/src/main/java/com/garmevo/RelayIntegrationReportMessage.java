/*
 * JAXB report message for a relays file: a list of per-relay logs and the file id, added to the
 * ServiceBaseAPIMessage members.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayIntegrationReportMessage", propOrder = {
    "relayLogList",
    "relaysFileId"
})
public class RelayIntegrationReportMessage
    extends ServiceBaseAPIMessage
{

    @XmlElementRef(name = "RelayLogList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfRelayIntegrationLog> relayLogList;
    // A boxed Long, so a missing id stays null rather than 0. The list, by contrast, is an element
    // reference inside a JAXBElement.
    @XmlElement(name = "RelaysFileId")
    protected Long relaysFileId;

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root request element for a relays file submission, header written before the request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "relaysFileRequest"
})
@XmlRootElement(name = "SubmitRelaysFile")
public class SubmitRelaysFile {

    // Null omits the header; a wrapper holding null sends it as nil.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // The Java field name differs from the wrapped type name; the element name here is what goes
    // on the wire.
    @XmlElementRef(name = "relaysFileRequest", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<RelaysFileIntegrationRequest> relaysFileRequest;

    /**
     * Obtient la valeur de la propriété headerMessage.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link HeaderMessage }{@code >}
     *     
     */
    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    /**
     * Définit la valeur de la propriété headerMessage.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link HeaderMessage }{@code >}
     *     
     */
    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    /**
     * Obtient la valeur de la propriété relaysFileRequest.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link RelaysFileIntegrationRequest }{@code >}
     *     
     */
    public JAXBElement<RelaysFileIntegrationRequest> getRelaysFileRequest() {
        return relaysFileRequest;
    }

    /**
     * Définit la valeur de la propriété relaysFileRequest.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link RelaysFileIntegrationRequest }{@code >}
     *     
     */
    public void setRelaysFileRequest(JAXBElement<RelaysFileIntegrationRequest> value) {
        this.relaysFileRequest = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper whose propOrder writes the header before the request; reordering the list
 * changes the element sequence on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "request"
})
@XmlRootElement(name = "GetDiscussionMailList")
public class GetDiscussionMailList {

    // Both children are optional, so either may be null and is then omitted from the output.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Holds the discussion id filter; its element name is the lower-case "request".
    @XmlElementRef(name = "request", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<GetDiscussionMailListRequest> request;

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
     * Obtient la valeur de la propriété request.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link GetDiscussionMailListRequest }{@code >}
     *     
     */
    public JAXBElement<GetDiscussionMailListRequest> getRequest() {
        return request;
    }

    /**
     * Définit la valeur de la propriété request.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link GetDiscussionMailListRequest }{@code >}
     *     
     */
    public void setRequest(JAXBElement<GetDiscussionMailListRequest> value) {
        this.request = value;
    }

}

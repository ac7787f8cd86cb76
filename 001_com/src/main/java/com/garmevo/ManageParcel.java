package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for ManageParcel; the header must come before the request because of propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"headerMessage", "manageParcelRequest"})
@XmlRootElement(name = "ManageParcel")
public class ManageParcel {

    // Both parts are optional on the wire, so a null field here silently sends a request without a
    // header.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // Null omits the parcel request element; the call is still sent with only the header.
    @XmlElementRef(name = "manageParcelRequest", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ManageParcelRequest> manageParcelRequest;

    /**
     * Obtient la valeur de la proprit√© headerMessage.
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
     * D√©finit la valeur de la proprit√© headerMessage.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link HeaderMessage }{@code >}
     *
     */
    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        // Stored as given, no copy; later changes to the passed wrapper show up in the marshalled
        // request.
        this.headerMessage = ((JAXBElement<HeaderMessage> ) value);
    }

    /**
     * Obtient la valeur de la proprit√© manageParcelRequest.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ManageParcelRequest }{@code >}
     *
     */
    public JAXBElement<ManageParcelRequest> getManageParcelRequest() {
        return manageParcelRequest;
    }

    /**
     * D√©finit la valeur de la proprit√© manageParcelRequest.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ManageParcelRequest }{@code >}
     *
     */
    public void setManageParcelRequest(JAXBElement<ManageParcelRequest> value) {
        this.manageParcelRequest = ((JAXBElement<ManageParcelRequest> ) value);
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous-type root element returned by ManageParcel; holds one optional result message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"manageParcelResult"})
@XmlRootElement(name = "ManageParcelResponse")
public class ManageParcelResponse {

    // Null when the response had no ManageParcelResult element; check both the wrapper and its
    // value before use.
    @XmlElementRef(name = "ManageParcelResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ManageParcelResultMessage> manageParcelResult;

    /**
     * Obtient la valeur de la proprit√© manageParcelResult.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ManageParcelResultMessage }{@code >}
     *
     */
    public JAXBElement<ManageParcelResultMessage> getManageParcelResult() {
        return manageParcelResult;
    }

    /**
     * D√©finit la valeur de la proprit√© manageParcelResult.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ManageParcelResultMessage }{@code >}
     *
     */
    public void setManageParcelResult(JAXBElement<ManageParcelResultMessage> value) {
        this.manageParcelResult = ((JAXBElement<ManageParcelResultMessage> ) value);
    }

}

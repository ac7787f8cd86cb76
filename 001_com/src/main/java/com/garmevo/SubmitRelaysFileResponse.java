package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root reply element for a relays file submission.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "submitRelaysFileResult"
})
@XmlRootElement(name = "SubmitRelaysFileResponse")
public class SubmitRelaysFileResponse {

    // Both the wrapper and its value can be null; check each before reading the message.
    @XmlElementRef(name = "SubmitRelaysFileResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<RelaysFileDepositMessage> submitRelaysFileResult;

    /**
     * Obtient la valeur de la propriété submitRelaysFileResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link RelaysFileDepositMessage }{@code >}
     *     
     */
    public JAXBElement<RelaysFileDepositMessage> getSubmitRelaysFileResult() {
        return submitRelaysFileResult;
    }

    /**
     * Définit la valeur de la propriété submitRelaysFileResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link RelaysFileDepositMessage }{@code >}
     *     
     */
    public void setSubmitRelaysFileResult(JAXBElement<RelaysFileDepositMessage> value) {
        this.submitRelaysFileResult = value;
    }

}

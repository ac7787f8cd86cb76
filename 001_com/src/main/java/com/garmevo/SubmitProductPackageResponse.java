package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root reply element for a product package submission.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "submitProductPackageResult"
})
@XmlRootElement(name = "SubmitProductPackageResponse")
public class SubmitProductPackageResponse {

    // Null when the reply omits the element; the wrapped value may itself be null if sent as nil.
    @XmlElementRef(name = "SubmitProductPackageResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductIntegrationReportMessage> submitProductPackageResult;

    /**
     * Obtient la valeur de la propriété submitProductPackageResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ProductIntegrationReportMessage }{@code >}
     *     
     */
    public JAXBElement<ProductIntegrationReportMessage> getSubmitProductPackageResult() {
        return submitProductPackageResult;
    }

    /**
     * Définit la valeur de la propriété submitProductPackageResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ProductIntegrationReportMessage }{@code >}
     *     
     */
    public void setSubmitProductPackageResult(JAXBElement<ProductIntegrationReportMessage> value) {
        this.submitProductPackageResult = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element for the reply; unmarshalling it yields the report wrapped in a JAXBElement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "submitOfferPackageResult"
})
@XmlRootElement(name = "SubmitOfferPackageResponse")
public class SubmitOfferPackageResponse {

    // May be null when the element is absent; callers must check both the wrapper and its
    // getValue() before use.
    @XmlElementRef(name = "SubmitOfferPackageResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferIntegrationReportMessage> submitOfferPackageResult;

    /**
     * Obtient la valeur de la propriété submitOfferPackageResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferIntegrationReportMessage }{@code >}
     *     
     */
    public JAXBElement<OfferIntegrationReportMessage> getSubmitOfferPackageResult() {
        return submitOfferPackageResult;
    }

    /**
     * Définit la valeur de la propriété submitOfferPackageResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferIntegrationReportMessage }{@code >}
     *     
     */
    public void setSubmitOfferPackageResult(JAXBElement<OfferIntegrationReportMessage> value) {
        this.submitOfferPackageResult = value;
    }

}

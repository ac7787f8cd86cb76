package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper; its child name doubles the word Result because the operation name already ends
 * with it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getOfferPackageSubmissionResultResult"
})
@XmlRootElement(name = "GetOfferPackageSubmissionResultResponse")
public class GetOfferPackageSubmissionResultResponse {

    // The doubled "ResultResult" tag is the exact element name to match; trimming it would stop
    // the field from binding.
    @XmlElementRef(name = "GetOfferPackageSubmissionResultResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferIntegrationReportMessage> getOfferPackageSubmissionResultResult;

    /**
     * Obtient la valeur de la propriété getOfferPackageSubmissionResultResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferIntegrationReportMessage }{@code >}
     *     
     */
    public JAXBElement<OfferIntegrationReportMessage> getGetOfferPackageSubmissionResultResult() {
        return getOfferPackageSubmissionResultResult;
    }

    /**
     * Définit la valeur de la propriété getOfferPackageSubmissionResultResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferIntegrationReportMessage }{@code >}
     *     
     */
    public void setGetOfferPackageSubmissionResultResult(JAXBElement<OfferIntegrationReportMessage> value) {
        this.getOfferPackageSubmissionResultResult = value;
    }

}

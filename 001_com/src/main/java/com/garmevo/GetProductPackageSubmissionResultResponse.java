/*
 * Maps the GetProductPackageSubmissionResultResponse root element to an object with one optional
 * child whose payload is a ProductIntegrationReportMessage.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getProductPackageSubmissionResultResult"
})
@XmlRootElement(name = "GetProductPackageSubmissionResultResponse")
public class GetProductPackageSubmissionResultResponse {

    // The element name repeats Result twice and starts uppercase; the field mirrors it in
    // lowercase, which gives the accessor names getGet and setGet.
    @XmlElementRef(name = "GetProductPackageSubmissionResultResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductIntegrationReportMessage> getProductPackageSubmissionResultResult;

    public JAXBElement<ProductIntegrationReportMessage> getGetProductPackageSubmissionResultResult() {
        return getProductPackageSubmissionResultResult;
    }

    // Null leaves the result element out when marshalling.
    public void setGetProductPackageSubmissionResultResult(JAXBElement<ProductIntegrationReportMessage> value) {
        this.getProductPackageSubmissionResultResult = value;
    }

}

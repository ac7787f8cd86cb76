/*
 * Maps the GetRelaysFileSubmissionResultResponse root element to an object with one optional child
 * holding a RelayIntegrationReportMessage.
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
    "getRelaysFileSubmissionResultResult"
})
@XmlRootElement(name = "GetRelaysFileSubmissionResultResponse")
public class GetRelaysFileSubmissionResultResponse {

    // Marshalled under the name GetRelaysFileSubmissionResultResult in the declared namespace; the
    // lowercase field name leads to the getGet and setGet accessors.
    @XmlElementRef(name = "GetRelaysFileSubmissionResultResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<RelayIntegrationReportMessage> getRelaysFileSubmissionResultResult;

    public JAXBElement<RelayIntegrationReportMessage> getGetRelaysFileSubmissionResultResult() {
        return getRelaysFileSubmissionResultResult;
    }

    // A null value omits the element; otherwise the name carried by the wrapper is what gets
    // written.
    public void setGetRelaysFileSubmissionResultResult(JAXBElement<RelayIntegrationReportMessage> value) {
        this.getRelaysFileSubmissionResultResult = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for the offer question list call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getOfferQuestionListResult"
})
@XmlRootElement(name = "GetOfferQuestionListResponse")
public class GetOfferQuestionListResponse {

    // A null field means an absent result element; a nil one still arrives as a wrapper whose
    // isNil() is true.
    @XmlElementRef(name = "GetOfferQuestionListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferQuestionListMessage> getOfferQuestionListResult;

    /**
     * Obtient la valeur de la propriété getOfferQuestionListResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferQuestionListMessage }{@code >}
     *     
     */
    public JAXBElement<OfferQuestionListMessage> getGetOfferQuestionListResult() {
        return getOfferQuestionListResult;
    }

    /**
     * Définit la valeur de la propriété getOfferQuestionListResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferQuestionListMessage }{@code >}
     *     
     */
    public void setGetOfferQuestionListResult(JAXBElement<OfferQuestionListMessage> value) {
        this.getOfferQuestionListResult = value;
    }

}

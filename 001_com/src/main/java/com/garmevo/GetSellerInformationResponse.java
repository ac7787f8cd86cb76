package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous-type root element wrapping the GetSellerInformation result; callers must unwrap both
 * the JAXBElement and its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getSellerInformationResult"})
@XmlRootElement(name = "GetSellerInformationResponse")
public class GetSellerInformationResponse {

    // Null field means the result element was absent; a non-null wrapper with nil set means the
    // service sent an explicit empty result.
    @XmlElementRef(name = "GetSellerInformationResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<SellerMessage> getSellerInformationResult;

    /**
     * Obtient la valeur de la propri√©t√© getSellerInformationResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link SellerMessage }{@code >}
     *     
     */
    public JAXBElement<SellerMessage> getGetSellerInformationResult() {
        return getSellerInformationResult;
    }

    /**
     * D√©finit la valeur de la propri√©t√© getSellerInformationResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link SellerMessage }{@code >}
     *     
     */
    public void setGetSellerInformationResult(JAXBElement<SellerMessage> value) {
        this.getSellerInformationResult = ((JAXBElement<SellerMessage> ) value);
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the wrapper element of the GetSellerIndicators operation response; the empty type name
 * makes it an anonymous type, so it only appears as this root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getSellerIndicatorsResult"})
@XmlRootElement(name = "GetSellerIndicatorsResponse")
public class GetSellerIndicatorsResponse {

    // Wrapped in JAXBElement so an absent element (null field) can be told apart from an element
    // sent with xsi:nil (element present, null value).
    @XmlElementRef(name = "GetSellerIndicatorsResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<SellerIndicatorsMessage> getSellerIndicatorsResult;

    /**
     * Obtient la valeur de la propri√©t√© getSellerIndicatorsResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link SellerIndicatorsMessage }{@code >}
     *     
     */
    public JAXBElement<SellerIndicatorsMessage> getGetSellerIndicatorsResult() {
        return getSellerIndicatorsResult;
    }

    /**
     * D√©finit la valeur de la propri√©t√© getSellerIndicatorsResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link SellerIndicatorsMessage }{@code >}
     *     
     */
    public void setGetSellerIndicatorsResult(JAXBElement<SellerIndicatorsMessage> value) {
        // The cast is redundant at compile time; the value is stored as given, null meaning the
        // element is omitted on marshalling.
        this.getSellerIndicatorsResult = ((JAXBElement<SellerIndicatorsMessage> ) value);
    }

}

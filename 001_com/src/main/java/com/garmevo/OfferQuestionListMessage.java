package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OfferQuestionListMessage complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferQuestionListMessage", propOrder = {
    "offerQuestionList"
})
public class OfferQuestionListMessage
    extends ServiceBaseAPIMessage
{

    // Null means the response carried no OfferQuestionList element; callers should check both the
    // wrapper and its value before reading the list.
    @XmlElementRef(name = "OfferQuestionList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOfferQuestion> offerQuestionList;

    /**
     * Gets the value of the offerQuestionList property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferQuestion }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOfferQuestion> getOfferQuestionList() {
        return offerQuestionList;
    }

    /**
     * Sets the value of the offerQuestionList property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferQuestion }{@code >}
     *     
     */
    public void setOfferQuestionList(JAXBElement<ArrayOfOfferQuestion> value) {
        // The wrapper is kept as given, with no copy or check of the list.
        this.offerQuestionList = ((JAXBElement<ArrayOfOfferQuestion> ) value);
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for the discussion mail list call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getDiscussionMailListResult"
})
@XmlRootElement(name = "GetDiscussionMailListResponse")
public class GetDiscussionMailListResponse {

    // The wrapper keeps the element name with the value; read getValue() after checking for null
    // and nil.
    @XmlElementRef(name = "GetDiscussionMailListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<DiscussionMailListMessage> getDiscussionMailListResult;

    /**
     * Obtient la valeur de la propriété getDiscussionMailListResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link DiscussionMailListMessage }{@code >}
     *     
     */
    public JAXBElement<DiscussionMailListMessage> getGetDiscussionMailListResult() {
        return getDiscussionMailListResult;
    }

    /**
     * Définit la valeur de la propriété getDiscussionMailListResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link DiscussionMailListMessage }{@code >}
     *     
     */
    public void setGetDiscussionMailListResult(JAXBElement<DiscussionMailListMessage> value) {
        this.getDiscussionMailListResult = value;
    }

}

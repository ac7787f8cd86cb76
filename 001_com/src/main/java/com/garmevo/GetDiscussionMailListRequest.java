package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Named complex type rather than a root element, so it only appears nested inside another message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetDiscussionMailListRequest", propOrder = {
    "discussionIds"
})
public class GetDiscussionMailListRequest {

    // The ids list is optional; a null field sends no DiscussionIds element at all.
    @XmlElementRef(name = "DiscussionIds", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOflong> discussionIds;

    /**
     * Obtient la valeur de la propriété discussionIds.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOflong }{@code >}
     *     
     */
    public JAXBElement<ArrayOflong> getDiscussionIds() {
        return discussionIds;
    }

    /**
     * Définit la valeur de la propriété discussionIds.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOflong }{@code >}
     *     
     */
    public void setDiscussionIds(JAXBElement<ArrayOflong> value) {
        this.discussionIds = value;
    }

}

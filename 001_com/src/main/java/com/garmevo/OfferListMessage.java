package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * XmlSeeAlso registers the paginated subclass so a context built from this class can also bind
 * responses typed as OfferListPaginatedMessage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferListMessage", propOrder = {
    "offerList"
})
@XmlSeeAlso({
    OfferListPaginatedMessage.class
})
public class OfferListMessage
    extends ServiceBaseAPIMessage
{

    // A null wrapper means the element was absent; a non-null one may still hold a nil or an empty
    // list.
    @XmlElementRef(name = "OfferList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOffer> offerList;

    /**
     * Recupère la valeur de la propriété offerList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOffer }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOffer> getOfferList() {
        return offerList;
    }

    /**
     * Définit la valeur de la propriété offerList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOffer }{@code >}
     *     
     */
    public void setOfferList(JAXBElement<ArrayOfOffer> value) {
        this.offerList = value;
    }

}

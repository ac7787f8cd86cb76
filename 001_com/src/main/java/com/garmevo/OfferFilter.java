package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferFilter", propOrder = {
    "offerPoolId",
    "sellerProductIdList"
})
public class OfferFilter {

    // Both criteria are optional; a null field omits the element from the request.
    @XmlElementRef(name = "OfferPoolId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> offerPoolId;
    // Wraps ArrayOfstring, so an empty list and an absent list are sent differently: the first as
    // an empty element, the second not at all.
    @XmlElementRef(name = "SellerProductIdList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> sellerProductIdList;

    /**
     * Recupère la valeur de la propriété offerPoolId.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public JAXBElement<Integer> getOfferPoolId() {
        return offerPoolId;
    }

    /**
     * Définit la valeur de la propriété offerPoolId.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public void setOfferPoolId(JAXBElement<Integer> value) {
        this.offerPoolId = value;
    }

    /**
     * Recupère la valeur de la propriété sellerProductIdList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public JAXBElement<ArrayOfstring> getSellerProductIdList() {
        return sellerProductIdList;
    }

    /**
     * Définit la valeur de la propriété sellerProductIdList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public void setSellerProductIdList(JAXBElement<ArrayOfstring> value) {
        this.sellerProductIdList = value;
    }

}

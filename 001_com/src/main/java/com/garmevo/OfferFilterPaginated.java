package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access; the four elements are written in propOrder sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferFilterPaginated", propOrder = {
    "offerFilterCriterion",
    "offerPoolId",
    "offerSortOrder",
    "pageNumber"
})
public class OfferFilterPaginated {

    // These three are optional JAXBElement wrappers; leaving them null omits the element from the
    // request.
    @XmlElementRef(name = "OfferFilterCriterion", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferFilterCriterion> offerFilterCriterion;
    @XmlElementRef(name = "OfferPoolId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> offerPoolId;
    @XmlElementRef(name = "OfferSortOrder", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferSortOrder> offerSortOrder;
    // Primitive int, so PageNumber is always written: an unset value goes out as 0 and can never
    // be omitted or nil.
    @XmlElement(name = "PageNumber")
    protected int pageNumber;

    /**
     * Recupère la valeur de la propriété offerFilterCriterion.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferFilterCriterion }{@code >}
     *     
     */
    public JAXBElement<OfferFilterCriterion> getOfferFilterCriterion() {
        return offerFilterCriterion;
    }

    /**
     * Définit la valeur de la propriété offerFilterCriterion.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferFilterCriterion }{@code >}
     *     
     */
    public void setOfferFilterCriterion(JAXBElement<OfferFilterCriterion> value) {
        this.offerFilterCriterion = value;
    }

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
     * Recupère la valeur de la propriété offerSortOrder.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferSortOrder }{@code >}
     *     
     */
    public JAXBElement<OfferSortOrder> getOfferSortOrder() {
        return offerSortOrder;
    }

    /**
     * Définit la valeur de la propriété offerSortOrder.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferSortOrder }{@code >}
     *     
     */
    public void setOfferSortOrder(JAXBElement<OfferSortOrder> value) {
        this.offerSortOrder = value;
    }

    /**
     * Recupère la valeur de la propriété pageNumber.
     * 
     */
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Définit la valeur de la propriété pageNumber.
     * 
     */
    public void setPageNumber(int value) {
        this.pageNumber = value;
    }

}

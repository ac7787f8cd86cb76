package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds paging data on top of the inherited OfferList; its elements come after the parent's in the
 * XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferListPaginatedMessage", propOrder = {
    "currentPageNumber",
    "numberOfPages"
})
public class OfferListPaginatedMessage
    extends OfferListMessage
{

    // Both paging counters are boxed Integers and stay null when the response omits them.
    @XmlElement(name = "CurrentPageNumber")
    protected Integer currentPageNumber;
    @XmlElement(name = "NumberOfPages")
    protected Integer numberOfPages;

    /**
     * Recupère la valeur de la propriété currentPageNumber.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getCurrentPageNumber() {
        return currentPageNumber;
    }

    /**
     * Définit la valeur de la propriété currentPageNumber.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setCurrentPageNumber(Integer value) {
        this.currentPageNumber = value;
    }

    /**
     * Recupère la valeur de la propriété numberOfPages.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * Définit la valeur de la propriété numberOfPages.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumberOfPages(Integer value) {
        this.numberOfPages = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OfferQuestionFilter complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferQuestionFilter", propOrder = {
    "productEANList",
    "productSellerReferenceList"
})
public class OfferQuestionFilter
    extends DiscussionFilterBase
{

    // Filter lists are optional: a null wrapper leaves ProductEANList out of the request entirely,
    // which differs from sending an empty ArrayOfstring.
    @XmlElementRef(name = "ProductEANList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> productEANList;
    // Follows ProductEANList in the propOrder, so marshalling writes the two lists in this order
    // whatever order the setters were called in.
    @XmlElementRef(name = "ProductSellerReferenceList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> productSellerReferenceList;

    /**
     * Gets the value of the productEANList property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public JAXBElement<ArrayOfstring> getProductEANList() {
        return productEANList;
    }

    /**
     * Sets the value of the productEANList property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public void setProductEANList(JAXBElement<ArrayOfstring> value) {
        // The caller's wrapper is stored by reference, so later changes to its list show up in
        // this filter.
        this.productEANList = ((JAXBElement<ArrayOfstring> ) value);
    }

    /**
     * Gets the value of the productSellerReferenceList property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public JAXBElement<ArrayOfstring> getProductSellerReferenceList() {
        return productSellerReferenceList;
    }

    /**
     * Sets the value of the productSellerReferenceList property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public void setProductSellerReferenceList(JAXBElement<ArrayOfstring> value) {
        this.productSellerReferenceList = ((JAXBElement<ArrayOfstring> ) value);
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OfferQuestion complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferQuestion", propOrder = {
    "productEAN",
    "productSellerReference"
})
public class OfferQuestion
    extends DiscussionThreadBase
{

    // The JAXBElement wrapper lets a missing element be told apart from one sent with xsi:nil; a
    // null field means the element is left out when marshalling.
    @XmlElementRef(name = "ProductEAN", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productEAN;
    // Marked required false, so unmarshalling leaves this field null when the element is absent.
    @XmlElementRef(name = "ProductSellerReference", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productSellerReference;

    /**
     * Gets the value of the productEAN property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getProductEAN() {
        return productEAN;
    }

    /**
     * Sets the value of the productEAN property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setProductEAN(JAXBElement<String> value) {
        // The cast changes nothing at runtime and keeps the caller's wrapper as it is; the element
        // name inside that wrapper is what gets written out.
        this.productEAN = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the productSellerReference property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getProductSellerReference() {
        return productSellerReference;
    }

    /**
     * Sets the value of the productSellerReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setProductSellerReference(JAXBElement<String> value) {
        this.productSellerReference = ((JAXBElement<String> ) value);
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for the brand list call, bound by field access.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getBrandListResult"
})
@XmlRootElement(name = "GetBrandListResponse")
public class GetBrandListResponse {

    // The upper-case element name must match the service's tag exactly or unmarshalling leaves
    // this field null.
    @XmlElementRef(name = "GetBrandListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<BrandListMessage> getBrandListResult;

    /**
     * Obtient la valeur de la propriété getBrandListResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link BrandListMessage }{@code >}
     *     
     */
    public JAXBElement<BrandListMessage> getGetBrandListResult() {
        return getBrandListResult;
    }

    /**
     * Définit la valeur de la propriété getBrandListResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link BrandListMessage }{@code >}
     *     
     */
    public void setGetBrandListResult(JAXBElement<BrandListMessage> value) {
        this.getBrandListResult = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper whose single child carries the category tree result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getAllowedCategoryTreeResult"
})
@XmlRootElement(name = "GetAllowedCategoryTreeResponse")
public class GetAllowedCategoryTreeResponse {

    // The element name starts with an upper-case letter while the field does not; the name here,
    // not the field, decides the XML tag.
    @XmlElementRef(name = "GetAllowedCategoryTreeResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<CategoryTreeMessage> getAllowedCategoryTreeResult;

    /**
     * Obtient la valeur de la propriété getAllowedCategoryTreeResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link CategoryTreeMessage }{@code >}
     *     
     */
    public JAXBElement<CategoryTreeMessage> getGetAllowedCategoryTreeResult() {
        return getAllowedCategoryTreeResult;
    }

    /**
     * Définit la valeur de la propriété getAllowedCategoryTreeResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link CategoryTreeMessage }{@code >}
     *     
     */
    public void setGetAllowedCategoryTreeResult(JAXBElement<CategoryTreeMessage> value) {
        this.getAllowedCategoryTreeResult = value;
    }

}

/*
 * Forms the top-level GetAllAllowedCategoryTreeResponse element, which holds one optional wrapped
 * CategoryTreeMessage as its result.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getAllAllowedCategoryTreeResult"
})
@XmlRootElement(name = "GetAllAllowedCategoryTreeResponse")
public class GetAllAllowedCategoryTreeResponse {

    // The field is named after its element, which is why the getter reads
    // getGetAllAllowedCategoryTreeResult. A null field means no result element, and a wrapper
    // flagged nil returns null from getValue.
    @XmlElementRef(name = "GetAllAllowedCategoryTreeResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<CategoryTreeMessage> getAllAllowedCategoryTreeResult;

    public JAXBElement<CategoryTreeMessage> getGetAllAllowedCategoryTreeResult() {
        return getAllAllowedCategoryTreeResult;
    }

    public void setGetAllAllowedCategoryTreeResult(JAXBElement<CategoryTreeMessage> value) {
        this.getAllAllowedCategoryTreeResult = value;
    }

}

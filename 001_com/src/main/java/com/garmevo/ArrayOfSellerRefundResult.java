package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated SellerRefundResult element; JAXB binds the field directly, bypassing the
 * accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSellerRefundResult", propOrder = {
    "sellerRefundResult"
})
public class ArrayOfSellerRefundResult {

    // nillable allows entries written as xsi:nil, so the list may hold null items.
    @XmlElement(name = "SellerRefundResult", nillable = true)
    protected List<SellerRefundResult> sellerRefundResult;

    /**
     * GÃ¨re la propriÃ©tÃ© sellerRefundResult.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sellerRefundResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSellerRefundResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SellerRefundResult }
     * 
     * 
     */
    public List<SellerRefundResult> getSellerRefundResult() {
        // Created on first access so callers always get a non-null list, even when nothing was
        // read.
        if (sellerRefundResult == null) {
            sellerRefundResult = new ArrayList<SellerRefundResult>();
        }
        return this.sellerRefundResult;
    }

}

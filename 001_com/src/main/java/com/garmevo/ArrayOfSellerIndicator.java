package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated SellerIndicator element; JAXB binds the field directly, not the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSellerIndicator", propOrder = {
    "sellerIndicator"
})
public class ArrayOfSellerIndicator {

    // nillable allows entries written as xsi:nil, so null items can appear in the list.
    @XmlElement(name = "SellerIndicator", nillable = true)
    protected List<SellerIndicator> sellerIndicator;

    /**
     * GÃ¨re la propriÃ©tÃ© sellerIndicator.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sellerIndicator property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSellerIndicator().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SellerIndicator }
     * 
     * 
     */
    public List<SellerIndicator> getSellerIndicator() {
        // Created on demand so an absent element still gives an empty, non-null list.
        if (sellerIndicator == null) {
            sellerIndicator = new ArrayList<SellerIndicator>();
        }
        return this.sellerIndicator;
    }

}

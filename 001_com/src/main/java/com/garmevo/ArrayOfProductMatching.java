package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ProductMatching element; JAXB binds the field directly, bypassing the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfProductMatching", propOrder = {
    "productMatching"
})
public class ArrayOfProductMatching {

    // nillable lets an item be an xsi:nil element, so nulls may appear in the list.
    @XmlElement(name = "ProductMatching", nillable = true)
    protected List<ProductMatching> productMatching;

    /**
     * GÃ¨re la propriÃ©tÃ© productMatching.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the productMatching property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProductMatching().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProductMatching }
     * 
     * 
     */
    public List<ProductMatching> getProductMatching() {
        // Created on demand so an absent element still gives an empty list rather than null.
        if (productMatching == null) {
            productMatching = new ArrayList<ProductMatching>();
        }
        return this.productMatching;
    }

}

package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ParcelShop element; binding goes through the field, not the accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfParcelShop", propOrder = {
    "parcelShop"
})
public class ArrayOfParcelShop {

    // nillable allows entries written as xsi:nil, so null items are possible.
    @XmlElement(name = "ParcelShop", nillable = true)
    protected List<ParcelShop> parcelShop;

    /**
     * GÃ¨re la propriÃ©tÃ© parcelShop.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parcelShop property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParcelShop().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParcelShop }
     * 
     * 
     */
    public List<ParcelShop> getParcelShop() {
        // Created on demand so an absent element still yields an empty, non-null list.
        if (parcelShop == null) {
            parcelShop = new ArrayList<ParcelShop>();
        }
        return this.parcelShop;
    }

}

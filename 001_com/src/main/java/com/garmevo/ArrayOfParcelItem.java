package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ParcelItem element; binding goes through the field, not the accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfParcelItem", propOrder = {
    "parcelItem"
})
public class ArrayOfParcelItem {

    // nillable allows entries written as xsi:nil, so null items are possible.
    @XmlElement(name = "ParcelItem", nillable = true)
    protected List<ParcelItem> parcelItem;

    /**
     * GÃ¨re la propriÃ©tÃ© parcelItem.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parcelItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParcelItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParcelItem }
     * 
     * 
     */
    public List<ParcelItem> getParcelItem() {
        // Created on demand so an absent element still yields an empty, non-null list.
        if (parcelItem == null) {
            parcelItem = new ArrayList<ParcelItem>();
        }
        return this.parcelItem;
    }

}

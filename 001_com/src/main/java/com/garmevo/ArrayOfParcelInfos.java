package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ParcelInfos element; JAXB binds the field directly rather than through the
 * getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfParcelInfos", propOrder = {
    "parcelInfos"
})
public class ArrayOfParcelInfos {

    // nillable means an entry may be written as an xsi:nil element, so the list may contain nulls.
    @XmlElement(name = "ParcelInfos", nillable = true)
    protected List<ParcelInfos> parcelInfos;

    /**
     * GÃ¨re la propriÃ©tÃ© parcelInfos.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parcelInfos property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParcelInfos().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParcelInfos }
     * 
     * 
     */
    public List<ParcelInfos> getParcelInfos() {
        // Created on demand so callers always receive a non-null list they can add to.
        if (parcelInfos == null) {
            parcelInfos = new ArrayList<ParcelInfos>();
        }
        return this.parcelInfos;
    }

}

package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ParcelActionResult element; JAXB reads and writes the field directly, so the
 * getter is not involved in binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfParcelActionResult", propOrder = {
    "parcelActionResult"
})
public class ArrayOfParcelActionResult {

    // nillable lets an item serialize as an xsi:nil element, so the list may hold null entries.
    @XmlElement(name = "ParcelActionResult", nillable = true)
    protected List<ParcelActionResult> parcelActionResult;

    /**
     * GÃ¨re la propriÃ©tÃ© parcelActionResult.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parcelActionResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParcelActionResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParcelActionResult }
     * 
     * 
     */
    public List<ParcelActionResult> getParcelActionResult() {
        // Created on first access so callers always get a list, never null, even when no elements
        // were read.
        if (parcelActionResult == null) {
            parcelActionResult = new ArrayList<ParcelActionResult>();
        }
        return this.parcelActionResult;
    }

}

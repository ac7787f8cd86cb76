package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated VariationDescription element; JAXB binds the field directly rather than the
 * accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVariationDescription", propOrder = {
    "variationDescription"
})
public class ArrayOfVariationDescription {

    // nillable allows entries written as xsi:nil, so the list may contain null items.
    @XmlElement(name = "VariationDescription", nillable = true)
    protected List<VariationDescription> variationDescription;

    /**
     * GÃ¨re la propriÃ©tÃ© variationDescription.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the variationDescription property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVariationDescription().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VariationDescription }
     * 
     * 
     */
    public List<VariationDescription> getVariationDescription() {
        // Created on first access so the getter never returns null, even when no elements were
        // unmarshalled.
        if (variationDescription == null) {
            variationDescription = new ArrayList<VariationDescription>();
        }
        return this.variationDescription;
    }

}

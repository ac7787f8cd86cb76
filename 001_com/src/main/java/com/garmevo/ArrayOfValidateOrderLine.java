package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ValidateOrderLine element; JAXB binds the field directly rather than through
 * the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfValidateOrderLine", propOrder = {
    "validateOrderLine"
})
public class ArrayOfValidateOrderLine {

    // nillable permits xsi:nil entries, so the list may contain null items.
    @XmlElement(name = "ValidateOrderLine", nillable = true)
    protected List<ValidateOrderLine> validateOrderLine;

    /**
     * GÃ¨re la propriÃ©tÃ© validateOrderLine.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the validateOrderLine property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValidateOrderLine().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValidateOrderLine }
     * 
     * 
     */
    public List<ValidateOrderLine> getValidateOrderLine() {
        // Created on first access so callers always get a non-null list, even when nothing was
        // unmarshalled.
        if (validateOrderLine == null) {
            validateOrderLine = new ArrayList<ValidateOrderLine>();
        }
        return this.validateOrderLine;
    }

}

package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ValidateOrderLineResult element; JAXB binds the field directly rather than
 * going through the accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfValidateOrderLineResult", propOrder = {
    "validateOrderLineResult"
})
public class ArrayOfValidateOrderLineResult {

    // nillable permits entries written as xsi:nil, so the list may contain null items.
    @XmlElement(name = "ValidateOrderLineResult", nillable = true)
    protected List<ValidateOrderLineResult> validateOrderLineResult;

    /**
     * GÃ¨re la propriÃ©tÃ© validateOrderLineResult.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the validateOrderLineResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValidateOrderLineResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValidateOrderLineResult }
     * 
     * 
     */
    public List<ValidateOrderLineResult> getValidateOrderLineResult() {
        // Created on first access so the getter always returns a non-null list, even when no
        // elements were unmarshalled.
        if (validateOrderLineResult == null) {
            validateOrderLineResult = new ArrayList<ValidateOrderLineResult>();
        }
        return this.validateOrderLineResult;
    }

}

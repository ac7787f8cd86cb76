package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ValidateOrderResult element; JAXB binds the field directly, bypassing the
 * accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfValidateOrderResult", propOrder = {
    "validateOrderResult"
})
public class ArrayOfValidateOrderResult {

    // nillable allows entries written as xsi:nil, so the list may hold null items.
    @XmlElement(name = "ValidateOrderResult", nillable = true)
    protected List<ValidateOrderResult> validateOrderResult;

    /**
     * GÃ¨re la propriÃ©tÃ© validateOrderResult.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the validateOrderResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValidateOrderResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValidateOrderResult }
     * 
     * 
     */
    public List<ValidateOrderResult> getValidateOrderResult() {
        // Created on first access so callers always get a non-null list, even when nothing was
        // read.
        if (validateOrderResult == null) {
            validateOrderResult = new ArrayList<ValidateOrderResult>();
        }
        return this.validateOrderResult;
    }

}

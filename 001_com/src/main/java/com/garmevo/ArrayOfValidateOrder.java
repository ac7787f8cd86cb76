package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ValidateOrder element; JAXB binds the field directly rather than the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfValidateOrder", propOrder = {
    "validateOrder"
})
public class ArrayOfValidateOrder {

    // nillable permits xsi:nil entries, so the list may contain null items.
    @XmlElement(name = "ValidateOrder", nillable = true)
    protected List<ValidateOrder> validateOrder;

    /**
     * GÃ¨re la propriÃ©tÃ© validateOrder.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the validateOrder property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValidateOrder().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValidateOrder }
     * 
     * 
     */
    public List<ValidateOrder> getValidateOrder() {
        // Created on demand so callers always get a non-null list, even with no elements read.
        if (validateOrder == null) {
            validateOrder = new ArrayList<ValidateOrder>();
        }
        return this.validateOrder;
    }

}

package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated RefundInformation element; binding goes through the field rather than the
 * getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRefundInformation", propOrder = {
    "refundInformation"
})
public class ArrayOfRefundInformation {

    // nillable allows xsi:nil entries, so null items can be present in the list.
    @XmlElement(name = "RefundInformation", nillable = true)
    protected List<RefundInformation> refundInformation;

    /**
     * GÃ¨re la propriÃ©tÃ© refundInformation.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the refundInformation property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRefundInformation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RefundInformation }
     * 
     * 
     */
    public List<RefundInformation> getRefundInformation() {
        // Created on demand so callers always get a non-null list, even with no elements read.
        if (refundInformation == null) {
            refundInformation = new ArrayList<RefundInformation>();
        }
        return this.refundInformation;
    }

}

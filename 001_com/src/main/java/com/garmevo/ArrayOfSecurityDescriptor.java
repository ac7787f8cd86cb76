package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This type belongs to a different namespace from most wrappers here, so its XML type name is
 * qualified with that namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSecurityDescriptor", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "securityDescriptor"
})
public class ArrayOfSecurityDescriptor {

    // nillable allows xsi:nil entries, so the list may hold null items.
    @XmlElement(name = "SecurityDescriptor", nillable = true)
    protected List<SecurityDescriptor> securityDescriptor;

    /**
     * GÃ¨re la propriÃ©tÃ© securityDescriptor.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the securityDescriptor property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSecurityDescriptor().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SecurityDescriptor }
     * 
     * 
     */
    public List<SecurityDescriptor> getSecurityDescriptor() {
        // Created on first access so callers always get a non-null list, even when nothing was
        // read.
        if (securityDescriptor == null) {
            securityDescriptor = new ArrayList<SecurityDescriptor>();
        }
        return this.securityDescriptor;
    }

}

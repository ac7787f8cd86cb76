/*
 * Pairs a domain name with its list of security descriptors, bound in its own data-contract
 * namespace rather than the one the other types here use.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainRights", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "name",
    "securityDescriptorList"
})
public class DomainRights {

    // Both elements are required and nillable, so a null field is written as an element flagged
    // xsi:nil instead of being left out. The descriptor list is held as a bare object, not as a
    // JAXBElement.
    @XmlElement(name = "Name", required = true, nillable = true)
    protected String name;
    @XmlElement(name = "SecurityDescriptorList", required = true, nillable = true)
    protected ArrayOfSecurityDescriptor securityDescriptorList;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ArrayOfSecurityDescriptor getSecurityDescriptorList() {
        return securityDescriptorList;
    }

    public void setSecurityDescriptorList(ArrayOfSecurityDescriptor value) {
        this.securityDescriptorList = value;
    }

}

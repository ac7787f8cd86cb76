/*
 * Binds a list of DomainRights elements and declares its XML type in the namespace named on the
 * annotation rather than the package default. Nil elements map to null entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDomainRights", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "domainRights"
})
public class ArrayOfDomainRights {

    @XmlElement(name = "DomainRights", nillable = true)
    protected List<DomainRights> domainRights;

    // Builds an empty list lazily and returns it live for adding entries.
    public List<DomainRights> getDomainRights() {
        if (domainRights == null) {
            domainRights = new ArrayList<DomainRights>();
        }
        return this.domainRights;
    }

}

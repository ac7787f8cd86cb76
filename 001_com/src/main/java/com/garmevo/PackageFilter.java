/*
 * A JAXB-bound filter holding one optional package identifier, written as a PackageID element.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackageFilter", propOrder = {
    "packageID"
})
public class PackageFilter {

    // A Long, not a long, so a null value omits the PackageID element.
    @XmlElement(name = "PackageID")
    protected Long packageID;

    public Long getPackageID() {
        return packageID;
    }

    public void setPackageID(Long value) {
        this.packageID = value;
    }

}

/*
 * Wraps the repeated Brand element in a list for JAXB, and a null list entry maps to a nil
 * element.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfBrand", propOrder = {
    "brand"
})
public class ArrayOfBrand {

    @XmlElement(name = "Brand", nillable = true)
    protected List<Brand> brand;

    // Creates the list lazily and returns it live, so callers add to it; there is no setter.
    public List<Brand> getBrand() {
        if (brand == null) {
            brand = new ArrayList<Brand>();
        }
        return this.brand;
    }

}

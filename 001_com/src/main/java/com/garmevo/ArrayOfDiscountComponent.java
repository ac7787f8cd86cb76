/*
 * Wraps DiscountComponent elements in one list for JAXB binding, and nil elements come back as
 * null entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDiscountComponent", propOrder = {
    "discountComponent"
})
public class ArrayOfDiscountComponent {

    @XmlElement(name = "DiscountComponent", nillable = true)
    protected List<DiscountComponent> discountComponent;

    // Guarantees a non-null result by creating an empty list lazily. With no setter, replacing the
    // contents means clearing this list and adding to it.
    public List<DiscountComponent> getDiscountComponent() {
        if (discountComponent == null) {
            discountComponent = new ArrayList<DiscountComponent>();
        }
        return this.discountComponent;
    }

}

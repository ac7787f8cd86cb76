/*
 * Binds a repeated Product element to a list of Product objects; the getter creates the list on
 * demand, so it is never null for callers.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfProduct", propOrder = {
    "product"
})
public class ArrayOfProduct {

    @XmlElement(name = "Product", nillable = true)
    protected List<Product> product;

    // The returned list is the one JAXB marshals, so adding a Product here is enough to send it.
    public List<Product> getProduct() {
        if (product == null) {
            product = new ArrayList<Product>();
        }
        return this.product;
    }

}

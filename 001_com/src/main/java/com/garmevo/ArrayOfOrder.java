/*
 * Binds a repeated Order element to a list of Order objects, created lazily by the getter and read
 * or written by JAXB through the field.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOrder", propOrder = {
    "order"
})
public class ArrayOfOrder {

    @XmlElement(name = "Order", nillable = true)
    protected List<Order> order;

    // Returns an empty list, not null, when the XML carried no Order children; nil entries come
    // back as null items.
    public List<Order> getOrder() {
        if (order == null) {
            order = new ArrayList<Order>();
        }
        return this.order;
    }

}

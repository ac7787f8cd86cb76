/*
 * Wraps repeated OrderClaim elements in a list for JAXB, with null entries written as nil
 * elements.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOrderClaim", propOrder = {
    "orderClaim"
})
public class ArrayOfOrderClaim {

    @XmlElement(name = "OrderClaim", nillable = true)
    protected List<OrderClaim> orderClaim;

    // Never returns null, because the list is made on the first call, and changes to it are kept.
    public List<OrderClaim> getOrderClaim() {
        if (orderClaim == null) {
            orderClaim = new ArrayList<OrderClaim>();
        }
        return this.orderClaim;
    }

}

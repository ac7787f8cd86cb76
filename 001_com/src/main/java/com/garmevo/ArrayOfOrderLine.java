/*
 * Maps the repeated OrderLine element to a Java list, and nil elements become null entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOrderLine", propOrder = {
    "orderLine"
})
public class ArrayOfOrderLine {

    @XmlElement(name = "OrderLine", nillable = true)
    protected List<OrderLine> orderLine;

    // Creates the list lazily and returns it live, since there is no setter.
    public List<OrderLine> getOrderLine() {
        if (orderLine == null) {
            orderLine = new ArrayList<OrderLine>();
        }
        return this.orderLine;
    }

}

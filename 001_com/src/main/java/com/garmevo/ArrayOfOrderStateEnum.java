/*
 * Holds a list of OrderStateEnum values, each written as a string element. The element is not
 * nillable, so a null entry is not written as nil.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOrderStateEnum", propOrder = {
    "orderStateEnum"
})
public class ArrayOfOrderStateEnum {

    @XmlElement(name = "OrderStateEnum")
    @XmlSchemaType(name = "string")
    protected List<OrderStateEnum> orderStateEnum;

    // Creates the list lazily and returns it live for adding states.
    public List<OrderStateEnum> getOrderStateEnum() {
        if (orderStateEnum == null) {
            orderStateEnum = new ArrayList<OrderStateEnum>();
        }
        return this.orderStateEnum;
    }

}

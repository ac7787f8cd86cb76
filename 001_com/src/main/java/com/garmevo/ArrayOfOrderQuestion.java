/*
 * Carries OrderQuestion elements as a list that JAXB fills through the field directly, with nil
 * elements read as null entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOrderQuestion", propOrder = {
    "orderQuestion"
})
public class ArrayOfOrderQuestion {

    @XmlElement(name = "OrderQuestion", nillable = true)
    protected List<OrderQuestion> orderQuestion;

    // Creates an empty list on the first call and returns the same instance afterwards, so
    // additions persist.
    public List<OrderQuestion> getOrderQuestion() {
        if (orderQuestion == null) {
            orderQuestion = new ArrayList<OrderQuestion>();
        }
        return this.orderQuestion;
    }

}

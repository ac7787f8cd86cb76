/*
 * Maps the repeated Offer element to a list, with nil elements kept as null entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOffer", propOrder = {
    "offer"
})
public class ArrayOfOffer {

    @XmlElement(name = "Offer", nillable = true)
    protected List<Offer> offer;

    // Creates the list lazily and returns it live, since there is no setter.
    public List<Offer> getOffer() {
        if (offer == null) {
            offer = new ArrayList<Offer>();
        }
        return this.offer;
    }

}

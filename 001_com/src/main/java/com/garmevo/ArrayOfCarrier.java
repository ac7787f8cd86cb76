/*
 * Maps each repeated Carrier element to an entry of one list, with nil elements read as null
 * entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCarrier", propOrder = {
    "carrier"
})
public class ArrayOfCarrier {

    @XmlElement(name = "Carrier", nillable = true)
    protected List<Carrier> carrier;

    // Never returns null, because an empty list is created first, and changes to it show in the
    // next marshalled output.
    public List<Carrier> getCarrier() {
        if (carrier == null) {
            carrier = new ArrayList<Carrier>();
        }
        return this.carrier;
    }

}

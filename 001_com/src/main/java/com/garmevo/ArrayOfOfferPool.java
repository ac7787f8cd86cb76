/*
 * Carries OfferPool elements as a list that JAXB fills through the field, and a nil element
 * becomes a null entry.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOfferPool", propOrder = {
    "offerPool"
})
public class ArrayOfOfferPool {

    @XmlElement(name = "OfferPool", nillable = true)
    protected List<OfferPool> offerPool;

    // Never returns null, because it creates an empty list on the first call.
    public List<OfferPool> getOfferPool() {
        if (offerPool == null) {
            offerPool = new ArrayList<OfferPool>();
        }
        return this.offerPool;
    }

}

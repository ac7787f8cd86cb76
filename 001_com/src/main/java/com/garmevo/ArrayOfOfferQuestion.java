/*
 * Wraps repeated OfferQuestion elements in a Java list for JAXB, with nillable letting null
 * entries round-trip as nil elements.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOfferQuestion", propOrder = {
    "offerQuestion"
})
public class ArrayOfOfferQuestion {

    @XmlElement(name = "OfferQuestion", nillable = true)
    protected List<OfferQuestion> offerQuestion;

    // Returns the same mutable list on each call, made empty on first use, so callers add
    // questions to it.
    public List<OfferQuestion> getOfferQuestion() {
        if (offerQuestion == null) {
            offerQuestion = new ArrayList<OfferQuestion>();
        }
        return this.offerQuestion;
    }

}

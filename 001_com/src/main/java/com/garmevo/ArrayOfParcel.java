/*
 * Maps the repeated Parcel element to a list, with nil elements read as null entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfParcel", propOrder = {
    "parcel"
})
public class ArrayOfParcel {

    @XmlElement(name = "Parcel", nillable = true)
    protected List<Parcel> parcel;

    // Never returns null, because an empty list is created on the first call and returned live.
    public List<Parcel> getParcel() {
        if (parcel == null) {
            parcel = new ArrayList<Parcel>();
        }
        return this.parcel;
    }

}

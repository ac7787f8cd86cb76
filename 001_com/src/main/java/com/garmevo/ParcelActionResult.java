/*
 * A JAXB-bound result of a parcel action that adds the action types, a created flag and the parcel
 * number to the ServiceMessage properties; JAXB writes the inherited properties before these
 * three.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParcelActionResult", propOrder = {
    "actionType",
    "isActionCreated",
    "parcelNumber"
})
public class ParcelActionResult
    extends ServiceMessage
{

    // @XmlList packs every entry into one ActionType element as space-separated tokens, so a
    // string containing whitespace comes back as several entries after a round trip.
    @XmlList
    @XmlElement(name = "ActionType")
    protected List<String> actionType;
    @XmlElement(name = "IsActionCreated")
    protected Boolean isActionCreated;
    @XmlElementRef(name = "ParcelNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> parcelNumber;

    // Creates the list on first call and returns the live list; with no setter, callers change
    // entries by adding to or removing from this list.
    public List<String> getActionType() {
        if (actionType == null) {
            actionType = new ArrayList<String>();
        }
        return this.actionType;
    }

    // Returns null, not false, when the flag was never set or was absent in the XML.
    public Boolean isIsActionCreated() {
        return isActionCreated;
    }

    public void setIsActionCreated(Boolean value) {
        this.isActionCreated = value;
    }

    public JAXBElement<String> getParcelNumber() {
        return parcelNumber;
    }

    public void setParcelNumber(JAXBElement<String> value) {
        this.parcelNumber = value;
    }

}

/*
 * A JAXB-bound record of parcel-management entries together with a parcel number and SKU. The
 * manageParcel strings travel as one space-separated list element, while the parcel number and SKU
 * are JAXBElement wrappers, so an absent element (null) differs from a nil one.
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
@XmlType(name = "ParcelInfos", propOrder = {
    "manageParcel",
    "parcelNumber",
    "sku"
})
public class ParcelInfos {

    // @XmlList writes all entries into a single ManageParcel element split on whitespace, so an
    // entry such as "a b" is read back as two entries.
    @XmlList
    @XmlElement(name = "ManageParcel")
    protected List<String> manageParcel;
    @XmlElementRef(name = "ParcelNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> parcelNumber;
    @XmlElementRef(name = "Sku", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sku;

    // Creates the list on first call and hands back the live list; there is no setter, so callers
    // add to or clear this list directly.
    public List<String> getManageParcel() {
        if (manageParcel == null) {
            manageParcel = new ArrayList<String>();
        }
        return this.manageParcel;
    }

    public JAXBElement<String> getParcelNumber() {
        return parcelNumber;
    }

    // The wrapper's QName decides the element written, so it should match the ParcelNumber name
    // and namespace above.
    public void setParcelNumber(JAXBElement<String> value) {
        this.parcelNumber = value;
    }

    public JAXBElement<String> getSku() {
        return sku;
    }

    public void setSku(JAXBElement<String> value) {
        this.sku = value;
    }

}

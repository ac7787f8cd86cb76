/*
 * Holds OfferReportLog elements as one list in XML order, and nil elements come through as null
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
@XmlType(name = "ArrayOfOfferReportLog", propOrder = {
    "offerReportLog"
})
public class ArrayOfOfferReportLog {

    @XmlElement(name = "OfferReportLog", nillable = true)
    protected List<OfferReportLog> offerReportLog;

    // Creates the list lazily, so the result is never null, and returns it live for adding or
    // removing entries.
    public List<OfferReportLog> getOfferReportLog() {
        if (offerReportLog == null) {
            offerReportLog = new ArrayList<OfferReportLog>();
        }
        return this.offerReportLog;
    }

}

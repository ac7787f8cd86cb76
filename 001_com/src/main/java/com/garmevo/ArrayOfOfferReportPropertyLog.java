/*
 * Maps each OfferReportPropertyLog element of the list to an entry, keeping nil elements as null
 * entries so positions match the XML.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOfferReportPropertyLog", propOrder = {
    "offerReportPropertyLog"
})
public class ArrayOfOfferReportPropertyLog {

    @XmlElement(name = "OfferReportPropertyLog", nillable = true)
    protected List<OfferReportPropertyLog> offerReportPropertyLog;

    // Creates an empty list lazily when none was unmarshalled and returns that live instance,
    // which is the only way to change the contents.
    public List<OfferReportPropertyLog> getOfferReportPropertyLog() {
        if (offerReportPropertyLog == null) {
            offerReportPropertyLog = new ArrayList<OfferReportPropertyLog>();
        }
        return this.offerReportPropertyLog;
    }

}

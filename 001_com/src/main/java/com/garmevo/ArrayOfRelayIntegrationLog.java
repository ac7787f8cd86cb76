package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated RelayIntegrationLog element; JAXB binds the field directly rather than the
 * accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRelayIntegrationLog", propOrder = {
    "relayIntegrationLog"
})
public class ArrayOfRelayIntegrationLog {

    // nillable lets an entry be written as xsi:nil, so the list can contain null items.
    @XmlElement(name = "RelayIntegrationLog", nillable = true)
    protected List<RelayIntegrationLog> relayIntegrationLog;

    /**
     * GÃ¨re la propriÃ©tÃ© relayIntegrationLog.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relayIntegrationLog property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRelayIntegrationLog().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RelayIntegrationLog }
     * 
     * 
     */
    public List<RelayIntegrationLog> getRelayIntegrationLog() {
        // Created on first access so callers always get a non-null list even with no elements
        // read.
        if (relayIntegrationLog == null) {
            relayIntegrationLog = new ArrayList<RelayIntegrationLog>();
        }
        return this.relayIntegrationLog;
    }

}

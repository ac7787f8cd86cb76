/*
 * Maps a repeated DeliveryModeInformation element to a list that keeps the XML order. The field is
 * bound directly, so the getter plays no part in unmarshalling.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDeliveryModeInformation", propOrder = {
    "deliveryModeInformation"
})
public class ArrayOfDeliveryModeInformation {

    @XmlElement(name = "DeliveryModeInformation", nillable = true)
    protected List<DeliveryModeInformation> deliveryModeInformation;

    // Creates the list on the first call when none was read, then returns the same mutable
    // instance afterwards.
    public List<DeliveryModeInformation> getDeliveryModeInformation() {
        if (deliveryModeInformation == null) {
            deliveryModeInformation = new ArrayList<DeliveryModeInformation>();
        }
        return this.deliveryModeInformation;
    }

}

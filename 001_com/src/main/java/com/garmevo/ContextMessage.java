/*
 * Context block in the framework messages namespace carrying catalog, customer pool and site ids.
 * The first two are JAXBElement wrappers that must come from the ObjectFactory context factories,
 * while the site id is a plain boxed field.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContextMessage", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "catalogID",
    "customerPoolID",
    "siteID"
})
public class ContextMessage {

    // Build with createContextMessageCatalogID; a null Integer inside the wrapper is sent as nil.
    @XmlElementRef(name = "CatalogID", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> catalogID;
    @XmlElementRef(name = "CustomerPoolID", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> customerPoolID;
    @XmlElement(name = "SiteID")
    protected Integer siteID;

    public void setCatalogID(JAXBElement<Integer> value) {
        this.catalogID = value;
    }

    public void setCustomerPoolID(JAXBElement<Integer> value) {
        this.customerPoolID = value;
    }

    // Autoboxes into siteID, so 0 is sent as 0; the field stays null, and the element is left out,
    // until this is called.
    public void setSiteID(int value) {
        this.siteID = value;
    }

}

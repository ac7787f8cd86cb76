/*
 * Maps the GetParcelShopListResponse root element to an object with one optional child whose
 * payload is a ParcelShopListMessage.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getParcelShopListResult"
})
@XmlRootElement(name = "GetParcelShopListResponse")
public class GetParcelShopListResponse {

    // Element name GetParcelShopListResult differs from the field only in its first letter; the
    // doubled get in the accessor names follows from the field name.
    @XmlElementRef(name = "GetParcelShopListResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ParcelShopListMessage> getParcelShopListResult;

    public JAXBElement<ParcelShopListMessage> getGetParcelShopListResult() {
        return getParcelShopListResult;
    }

    public void setGetParcelShopListResult(JAXBElement<ParcelShopListMessage> value) {
        this.getParcelShopListResult = value;
    }

}

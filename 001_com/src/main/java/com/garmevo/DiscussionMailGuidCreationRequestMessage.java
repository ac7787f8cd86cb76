/*
 * Request body for asking a mail GUID, holding one wrapped string in the mail contract namespace.
 * The wrapper must be built with the matching ObjectFactory method to carry that namespace.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscussionMailGuidCreationRequestMessage", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", propOrder = {
    "scopusId"
})
public class DiscussionMailGuidCreationRequestMessage {

    // The order number the mail GUID is asked for.
    @XmlElementRef(name = "ScopusId", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", type = JAXBElement.class, required = false)
    protected JAXBElement<String> scopusId;

    // Pass the result of createDiscussionMailGuidCreationRequestMessageScopusId, not the
    // main-namespace ScopusId wrapper meant for ManageParcelRequest.
    public void setScopusId(JAXBElement<String> value) {
        this.scopusId = value;
    }

}

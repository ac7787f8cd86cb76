/*
 * Response payload that adds a wrapped MailGuid string in the mail contract namespace to the
 * fields of ServiceBaseAPIMessage.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscussionMailGuidCreationResultMessage", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", propOrder = {
    "mailGuid"
})
public class DiscussionMailGuidCreationResultMessage
    extends ServiceBaseAPIMessage
{

    // Anonymised mail address of the order's customer.
    @XmlElementRef(name = "MailGuid", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Service.Marketplace.API.External.Contract.Data.Mail", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mailGuid;

    // Null when the element was absent; getValue on the wrapper gives the text or null for nil.
    public JAXBElement<String> getMailGuid() {
        return mailGuid;
    }

}

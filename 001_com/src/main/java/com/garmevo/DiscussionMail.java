/*
 * Holds one entry of a discussion mail result: the discussion id, the mail address and the outcome
 * of the operation for that discussion. It is bound by field, and its elements are written in the
 * propOrder sequence.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscussionMail", propOrder = {
    "discussionId",
    "mailAddress",
    "operationStatus"
})
public class DiscussionMail {

    // A plain wrapper field such as this Long is simply left out of the XML when null. Unlike the
    // JAXBElement field below, it cannot express an explicit nil.
    @XmlElement(name = "DiscussionId")
    protected Long discussionId;
    @XmlElementRef(name = "MailAddress", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mailAddress;
    // Marshalled as the constant's XmlEnumValue text, e.g. SUCCESS is written as Success.
    @XmlElement(name = "OperationStatus")
    @XmlSchemaType(name = "string")
    protected DiscussionMailStatusEnum operationStatus;

    public Long getDiscussionId() {
        return discussionId;
    }

    public void setDiscussionId(Long value) {
        this.discussionId = value;
    }

    public JAXBElement<String> getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(JAXBElement<String> value) {
        this.mailAddress = value;
    }

    public DiscussionMailStatusEnum getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(DiscussionMailStatusEnum value) {
        this.operationStatus = value;
    }

}

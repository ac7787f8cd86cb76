/*
 * Describes one discussion thread: its creation, update and close dates, its id, subject, state
 * and messages. Subclasses registered through XmlSeeAlso reuse these fields. Two kinds of optional
 * field appear here: plain values, which are dropped from the XML when null, and JAXBElement
 * wrappers, which can also carry an explicit nil. Fields are bound directly, so the accessors
 * serve only Java callers.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscussionThreadBase", propOrder = {
    "closeDate",
    "creationDate",
    "id",
    "lastUpdatedDate",
    "messages",
    "status",
    "subject"
})
@XmlSeeAlso({
    // Registering the subclasses lets a context built for this base type read and write them too.
    OrderQuestion.class,
    OfferQuestion.class
})
public class DiscussionThreadBase {

    // Kept as a wrapper so the close date can be sent as nil rather than just omitted; a null
    // field drops the element.
    @XmlElementRef(name = "CloseDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> closeDate;
    // Unlike closeDate, this is a bare calendar: a null value simply omits CreationDate.
    // XmlSchemaType marks the element as xs:dateTime.
    @XmlElement(name = "CreationDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "Id")
    protected Long id;
    @XmlElementRef(name = "LastUpdatedDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> lastUpdatedDate;
    // The whole message list is one optional element; the entries themselves are held by
    // ArrayOfMessage.
    @XmlElementRef(name = "Messages", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfMessage> messages;
    // Written as the DiscussionState XML text, e.g. NOT_PROCESSED is written as NotProcessed.
    @XmlElement(name = "Status")
    @XmlSchemaType(name = "string")
    protected DiscussionState status;
    @XmlElementRef(name = "Subject", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> subject;

    public JAXBElement<XMLGregorianCalendar> getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(JAXBElement<XMLGregorianCalendar> value) {
        this.closeDate = value;
    }

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long value) {
        this.id = value;
    }

    public JAXBElement<XMLGregorianCalendar> getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(JAXBElement<XMLGregorianCalendar> value) {
        this.lastUpdatedDate = value;
    }

    public JAXBElement<ArrayOfMessage> getMessages() {
        return messages;
    }

    public void setMessages(JAXBElement<ArrayOfMessage> value) {
        this.messages = value;
    }

    public DiscussionState getStatus() {
        return status;
    }

    public void setStatus(DiscussionState value) {
        this.status = value;
    }

    public JAXBElement<String> getSubject() {
        return subject;
    }

    public void setSubject(JAXBElement<String> value) {
        this.subject = value;
    }

}

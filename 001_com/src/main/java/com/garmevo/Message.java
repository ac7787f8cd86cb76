package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A message with text content, a sender and a timestamp, written in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {"content", "sender", "timestamp"})
public class Message {

    // Optional string elements, wrapped so omitted and nil can be told apart.
    @XmlElementRef(name = "Content", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> content;
    @XmlElementRef(name = "Sender", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sender;

    // Plain dateTime element; a null timestamp is omitted, and any time zone on the calendar is
    // kept in the serialized value.
    @XmlElement(name = "Timestamp")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;

    /**
     * Obtient la valeur de la proprit√© content.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getContent() {
        return content;
    }

    /**
     * D√©finit la valeur de la proprit√© content.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setContent(JAXBElement<String> value) {
        // Unlike other setters, assigns without a cast; behaviour is the same and the wrapper is
        // not copied.
        this.content = value;
    }

    /**
     * Obtient la valeur de la proprit√© sender.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getSender() {
        return sender;
    }

    /**
     * D√©finit la valeur de la proprit√© sender.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setSender(JAXBElement<String> value) {
        this.sender = value;
    }

    /**
     * Obtient la valeur de la proprit√© timestamp.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    /**
     * D√©finit la valeur de la proprit√© timestamp.
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setTimestamp(XMLGregorianCalendar value) {
        // Stored as given; XMLGregorianCalendar is mutable, so later changes to it affect this
        // message.
        this.timestamp = value;
    }

}

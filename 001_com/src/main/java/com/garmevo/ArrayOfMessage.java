/*
 * Binds a repeated Message element to a list of Message objects; the getter creates the list
 * lazily so callers always get one to add to.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMessage", propOrder = {
    "message"
})
public class ArrayOfMessage {

    @XmlElement(name = "Message", nillable = true)
    protected List<Message> message;

    // Never returns null; the list it returns is the field itself, so adding to it changes what is
    // marshalled.
    public List<Message> getMessage() {
        if (message == null) {
            message = new ArrayList<Message>();
        }
        return this.message;
    }

}

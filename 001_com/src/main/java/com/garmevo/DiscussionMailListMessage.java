/*
 * Extends the common service message with one optional list of discussion mail entries, written
 * after the elements of the parent type.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscussionMailListMessage", propOrder = {
    "discussionMailList"
})
public class DiscussionMailListMessage
    extends ServiceBaseAPIMessage
{

    // A null field omits the list element, while a wrapper flagged nil sends it as xsi:nil.
    @XmlElementRef(name = "DiscussionMailList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfDiscussionMail> discussionMailList;

    public JAXBElement<ArrayOfDiscussionMail> getDiscussionMailList() {
        return discussionMailList;
    }

    public void setDiscussionMailList(JAXBElement<ArrayOfDiscussionMail> value) {
        this.discussionMailList = value;
    }

}

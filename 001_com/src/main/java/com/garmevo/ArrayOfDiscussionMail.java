/*
 * Maps the repeated DiscussionMail element to a Java list, keeping nil elements as null entries.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDiscussionMail", propOrder = {
    "discussionMail"
})
public class ArrayOfDiscussionMail {

    @XmlElement(name = "DiscussionMail", nillable = true)
    protected List<DiscussionMail> discussionMail;

    // Creates the list lazily and returns it live, so an empty list and one with no elements read
    // look the same to callers.
    public List<DiscussionMail> getDiscussionMail() {
        if (discussionMail == null) {
            discussionMail = new ArrayList<DiscussionMail>();
        }
        return this.discussionMail;
    }

}

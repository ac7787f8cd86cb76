/*
 * Holds a list of DiscussionStateFilter values, each written as one string element. Unlike the
 * object lists beside it, this element is not nillable, so a null entry gets no nil element.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDiscussionStateFilter", propOrder = {
    "discussionStateFilter"
})
public class ArrayOfDiscussionStateFilter {

    @XmlElement(name = "DiscussionStateFilter")
    @XmlSchemaType(name = "string")
    protected List<DiscussionStateFilter> discussionStateFilter;

    // Creates the list on the first call and returns it live for callers to add filters to.
    public List<DiscussionStateFilter> getDiscussionStateFilter() {
        if (discussionStateFilter == null) {
            discussionStateFilter = new ArrayList<DiscussionStateFilter>();
        }
        return this.discussionStateFilter;
    }

}

/*
 * Holds the CloseDiscussionResult elements of one XML list as a Java list, with nillable set so a
 * null entry is written as a nil element instead of being dropped.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCloseDiscussionResult", propOrder = {
    "closeDiscussionResult"
})
public class ArrayOfCloseDiscussionResult {

    @XmlElement(name = "CloseDiscussionResult", nillable = true)
    protected List<CloseDiscussionResult> closeDiscussionResult;

    // Returns the live list, creating an empty one if none is set, and callers fill it by adding
    // to it.
    public List<CloseDiscussionResult> getCloseDiscussionResult() {
        if (closeDiscussionResult == null) {
            closeDiscussionResult = new ArrayList<CloseDiscussionResult>();
        }
        return this.closeDiscussionResult;
    }

}

/*
 * One result entry holding a boxed Long discussion id, which is null when the element was absent.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloseDiscussionResult", propOrder = {
    "discussionId"
})
public class CloseDiscussionResult {

    @XmlElement(name = "DiscussionId")
    protected Long discussionId;

}

/*
 * Gives the state values a discussion filter can ask for: the three thread states plus All.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DiscussionStateFilter")
@XmlEnum
public enum DiscussionStateFilter {

    /**
     * ALL has no counterpart in DiscussionState, so code that turns a filter value into a thread
     * state by name or text must handle it separately.
     */
    @XmlEnumValue("All")
    ALL("All"),
    @XmlEnumValue("Open")
    OPEN("Open"),
    @XmlEnumValue("Closed")
    CLOSED("Closed"),
    @XmlEnumValue("NotProcessed")
    NOT_PROCESSED("NotProcessed");
    private final String value;

    DiscussionStateFilter(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Same exact-match lookup as the other enums: "All" gives ALL, and any unknown text throws
     * IllegalArgumentException.
     */
    public static DiscussionStateFilter fromValue(String v) {
        for (DiscussionStateFilter c: DiscussionStateFilter.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

/*
 * Names the three states a discussion thread can be in and converts them to and from the XML text
 * used for the Status element of DiscussionThreadBase.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DiscussionState")
@XmlEnum
public enum DiscussionState {

    @XmlEnumValue("Open")
    OPEN("Open"),
    @XmlEnumValue("Closed")
    CLOSED("Closed"),
    @XmlEnumValue("NotProcessed")
    NOT_PROCESSED("NotProcessed");
    private final String value;

    DiscussionState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in turn; any text that does not match exactly, such as "open", throws
     * IllegalArgumentException.
     */
    public static DiscussionState fromValue(String v) {
        for (DiscussionState c: DiscussionState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

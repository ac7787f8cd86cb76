/*
 * Lists the outcomes a discussion mail operation can report, and maps each constant to its XML
 * text through both XmlEnumValue and the stored value string.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DiscussionMailStatusEnum")
@XmlEnum
public enum DiscussionMailStatusEnum {

    @XmlEnumValue("DiscussionNotFound")
    DISCUSSION_NOT_FOUND("DiscussionNotFound"),
    @XmlEnumValue("UnknownError")
    UNKNOWN_ERROR("UnknownError"),
    @XmlEnumValue("Success")
    SUCCESS("Success"),
    @XmlEnumValue("DiscussionClosed")
    DISCUSSION_CLOSED("DiscussionClosed");
    private final String value;

    DiscussionMailStatusEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Finds a constant by exact, case-sensitive match on its XML text. "Success" gives SUCCESS,
     * while "success" or null throws IllegalArgumentException with the input as its message.
     */
    public static DiscussionMailStatusEnum fromValue(String v) {
        for (DiscussionMailStatusEnum c: DiscussionMailStatusEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

/*
 * Binds a serialized dictionary that maps strings to string lists. Each KeyValue element becomes
 * one nested entry pairing a Key with an ArrayOfstring Value. The entries stay in document order
 * and are not merged, so a repeated key shows up as two entries. The outer list is created lazily
 * by its getter, and the type sits in the serialization arrays namespace rather than the service
 * one.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Serialized .NET dictionary of string to string list (model property name to allowed values).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1", namespace = "http://schemas.microsoft.com/2003/10/Serialization/Arrays", propOrder = {
    "keyValueOfstringArrayOfstringty7Ep6D1"
})
public class ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 {

    // The element name must match the wire name character for character, or JAXB will not map the
    // entries.
    @XmlElement(name = "KeyValueOfstringArrayOfstringty7Ep6D1")
    protected List<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1.KeyValueOfstringArrayOfstringty7Ep6D1> keyValueOfstringArrayOfstringty7Ep6D1;

    // Creates the list when absent, so a missing dictionary and an empty one both read as an empty
    // list.
    public List<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1.KeyValueOfstringArrayOfstringty7Ep6D1> getKeyValueOfstringArrayOfstringty7Ep6D1() {
        if (keyValueOfstringArrayOfstringty7Ep6D1 == null) {
            keyValueOfstringArrayOfstringty7Ep6D1 = new ArrayList<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1.KeyValueOfstringArrayOfstringty7Ep6D1>();
        }
        return this.keyValueOfstringArrayOfstringty7Ep6D1;
    }

    // Anonymous entry type (empty name). Key and Value are both required and nillable, so a null
    // one is written as an xsi:nil element instead of being left out.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "key",
        "value"
    })
    public static class KeyValueOfstringArrayOfstringty7Ep6D1 {

        @XmlElement(name = "Key", required = true, nillable = true)
        protected String key;
        // JAXB fills key and value through field access; the value holds its strings as a list of
        // string elements.
        @XmlElement(name = "Value", required = true, nillable = true)
        protected ArrayOfstring value;

    }

}

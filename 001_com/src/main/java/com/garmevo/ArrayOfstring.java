/*
 * Binds a list of string elements in the serialization arrays namespace to a List of String,
 * created lazily by its getter.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfstring", namespace = "http://schemas.microsoft.com/2003/10/Serialization/Arrays", propOrder = {
    "string"
})
public class ArrayOfstring {

    // Nillable, so a null item is written as a string element with xsi:nil instead of being
    // dropped.
    @XmlElement(name = "string", nillable = true)
    protected List<String> string;

    // Returns the field itself, creating it if absent, so adds go straight into what JAXB
    // marshals.
    public List<String> getString() {
        if (string == null) {
            string = new ArrayList<String>();
        }
        return this.string;
    }

}

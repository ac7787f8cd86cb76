/*
 * Binds a repeated Error element to a list of Error objects, which JAXB reads and writes straight
 * through the field.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfError", propOrder = {
    "error"
})
public class ArrayOfError {

    @XmlElement(name = "Error", nillable = true)
    protected List<Error> error;

    // Creates the list on first call, so it never returns null even when no Error child arrived;
    // callers fill it by adding to the returned list.
    public List<Error> getError() {
        if (error == null) {
            error = new ArrayList<Error>();
        }
        return this.error;
    }

}

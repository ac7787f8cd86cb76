/*
 * Binds a list of long elements in the serialization arrays namespace to a List of Long, created
 * lazily by getLong.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOflong", namespace = "http://schemas.microsoft.com/2003/10/Serialization/Arrays", propOrder = {
    "_long"
})
public class ArrayOflong {

    // The field is named _long because long is a Java keyword; the element is not nillable, unlike
    // the string list.
    @XmlElement(name = "long")
    protected List<Long> _long;

    // Never returns null. For example, adding 101L and 102L writes two long child elements in that
    // order.
    public List<Long> getLong() {
        if (_long == null) {
            _long = new ArrayList<Long>();
        }
        return this._long;
    }

}

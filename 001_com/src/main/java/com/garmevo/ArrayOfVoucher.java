/*
 * Binds a repeated Voucher element to a list of Voucher objects; the list is created on first
 * access and shared with JAXB through the field.
 */
package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVoucher", propOrder = {
    "voucher"
})
public class ArrayOfVoucher {

    @XmlElement(name = "Voucher", nillable = true)
    protected List<Voucher> voucher;

    // Gives an empty list rather than null when no Voucher arrived; a nil Voucher element shows up
    // as a null item.
    public List<Voucher> getVoucher() {
        if (voucher == null) {
            voucher = new ArrayList<Voucher>();
        }
        return this.voucher;
    }

}

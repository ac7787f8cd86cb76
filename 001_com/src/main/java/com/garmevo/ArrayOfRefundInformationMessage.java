package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated RefundInformationMessage element; JAXB reads and writes the field directly, not
 * through the accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRefundInformationMessage", propOrder = {
    "refundInformationMessage"
})
public class ArrayOfRefundInformationMessage {

    // nillable allows an entry written as xsi:nil, so the list may contain null items.
    @XmlElement(name = "RefundInformationMessage", nillable = true)
    protected List<RefundInformationMessage> refundInformationMessage;

    /**
     * GÃ¨re la propriÃ©tÃ© refundInformationMessage.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the refundInformationMessage property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRefundInformationMessage().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RefundInformationMessage }
     * 
     * 
     */
    public List<RefundInformationMessage> getRefundInformationMessage() {
        // Created on first access so the getter never returns null, even when nothing was
        // unmarshalled.
        if (refundInformationMessage == null) {
            refundInformationMessage = new ArrayList<RefundInformationMessage>();
        }
        return this.refundInformationMessage;
    }

}

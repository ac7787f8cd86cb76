package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ProductReportLog element; JAXB binds the field, not the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfProductReportLog", propOrder = {
    "productReportLog"
})
public class ArrayOfProductReportLog {

    // nillable permits xsi:nil entries, so null items may appear in the list.
    @XmlElement(name = "ProductReportLog", nillable = true)
    protected List<ProductReportLog> productReportLog;

    /**
     * GÃ¨re la propriÃ©tÃ© productReportLog.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the productReportLog property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProductReportLog().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProductReportLog }
     * 
     * 
     */
    public List<ProductReportLog> getProductReportLog() {
        // Created on first access so callers never receive null, even when no entries were read.
        if (productReportLog == null) {
            productReportLog = new ArrayList<ProductReportLog>();
        }
        return this.productReportLog;
    }

}

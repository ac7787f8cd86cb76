package com.garmevo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated ProductReportPropertyLog element; JAXB binds the field directly, bypassing the
 * accessor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfProductReportPropertyLog", propOrder = {
    "productReportPropertyLog"
})
public class ArrayOfProductReportPropertyLog {

    // nillable permits entries written as xsi:nil, so the list may contain null items.
    @XmlElement(name = "ProductReportPropertyLog", nillable = true)
    protected List<ProductReportPropertyLog> productReportPropertyLog;

    /**
     * GÃ¨re la propriÃ©tÃ© productReportPropertyLog.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the productReportPropertyLog property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProductReportPropertyLog().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProductReportPropertyLog }
     * 
     * 
     */
    public List<ProductReportPropertyLog> getProductReportPropertyLog() {
        // Created on first access so the getter always returns a list, never null, even when no
        // elements were read.
        if (productReportPropertyLog == null) {
            productReportPropertyLog = new ArrayList<ProductReportPropertyLog>();
        }
        return this.productReportPropertyLog;
    }

}

/*
 * JAXB type for a refund amount and a refund motive code, serialized in that order. Setters allow
 * building it before marshalling.
 */
package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefundInformation", propOrder = {
    "amount",
    "motiveId"
})
public class RefundInformation {

    // BigDecimal keeps the amount exact. Null leaves the element out.
    @XmlElement(name = "Amount")
    protected BigDecimal amount;
    // Cdiscount refund motive code.
    @XmlElement(name = "MotiveId")
    protected Integer motiveId;

    // The value is stored as given, with no scale or sign check.
    public void setAmount(BigDecimal value) {
        this.amount = value;
    }

    public void setMotiveId(Integer value) {
        this.motiveId = value;
    }

}

/*
 * JAXB message type carrying a refund amount and motive code on top of the members inherited from
 * ServiceMessage.
 */
package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefundInformationMessage", propOrder = {
    "amount",
    "motiveId"
})
public class RefundInformationMessage
    extends ServiceMessage
{

    // No setters are declared here, so the members are filled by JAXB or by package code.
    @XmlElement(name = "Amount")
    protected BigDecimal amount;
    @XmlElement(name = "MotiveId")
    protected Integer motiveId;

}

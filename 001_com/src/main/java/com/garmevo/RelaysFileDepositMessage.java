/*
 * JAXB message returned for a relays file deposit, carrying the deposited file's id on top of the
 * inherited members.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelaysFileDepositMessage", propOrder = {
    "relaysFileId"
})
public class RelaysFileDepositMessage
    extends ServiceBaseAPIMessage
{

    @XmlElement(name = "RelaysFileId")
    protected Long relaysFileId;

}

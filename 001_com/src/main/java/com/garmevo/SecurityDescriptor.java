/*
 * JAXB type describing a call's authorization, function identifier and version, in the same
 * data-contract namespace as SecurityContext.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityDescriptor", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "authorization",
    "functionIdentifier",
    "version"
})
public class SecurityDescriptor {

    // The Authorization value is written as an xsd string.
    @XmlElement(name = "Authorization", required = true)
    @XmlSchemaType(name = "string")
    protected Authorization authorization;
    @XmlElement(name = "FunctionIdentifier", required = true, nillable = true)
    protected String functionIdentifier;
    // Version is required but not nillable, unlike FunctionIdentifier. No setter is declared for
    // any of the three members.
    @XmlElement(name = "Version", required = true)
    protected Integer version;

}

/*
 * JAXB type for the security context sent with service calls, in the data-contract namespace named
 * on the type. Each of its six members is required and nillable.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityContext", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "domainRightsList",
    "issuerID",
    "sessionID",
    "subjectLocality",
    "tokenId",
    "userName"
})
public class SecurityContext {

    // Required members: the service expects each one, sent as nil when unset.
    @XmlElement(name = "DomainRightsList", required = true, nillable = true)
    protected ArrayOfDomainRights domainRightsList;
    // Issuer, session and token ids are plain strings, with no format check on this side.
    @XmlElement(name = "IssuerID", required = true, nillable = true)
    protected String issuerID;
    @XmlElement(name = "SessionID", required = true, nillable = true)
    protected String sessionID;
    @XmlElement(name = "SubjectLocality", required = true, nillable = true)
    protected SubjectLocality subjectLocality;
    @XmlElement(name = "TokenId", required = true, nillable = true)
    protected String tokenId;
    @XmlElement(name = "UserName", required = true, nillable = true)
    protected String userName;

    // Only the token id and user name have setters here. The other four members stay null unless
    // code in the package sets them.
    public void setTokenId(String value) {
        this.tokenId = value;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

}

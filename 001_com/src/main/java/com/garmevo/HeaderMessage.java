package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Lives in a different namespace from the operation types, so its child elements must be qualified
 * with that namespace too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeaderMessage", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", propOrder = {
    "context",
    "localization",
    "security",
    "version"
})
public class HeaderMessage {

    // Required and nillable: the element is always written, as xsi:nil when the field is null,
    // never simply omitted.
    @XmlElement(name = "Context", required = true, nillable = true)
    protected ContextMessage context;
    // Same rule as Context: a null localization is sent as a nil element rather than left out.
    @XmlElement(name = "Localization", required = true, nillable = true)
    protected LocalizationMessage localization;
    // Unlike the other three fields, Security is optional, so it needs a JAXBElement to separate
    // omitted from nil; set it to null to leave it out.
    @XmlElementRef(name = "Security", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages", type = JAXBElement.class, required = false)
    protected JAXBElement<SecurityContext> security;
    // Required and nillable string; a null version is marshalled as an explicit nil element.
    @XmlElement(name = "Version", required = true, nillable = true)
    protected String version;

    /**
     * Obtient la valeur de la propri√©t√© context.
     * 
     * @return
     *     possible object is
     *     {@link ContextMessage }
     *     
     */
    public ContextMessage getContext() {
        return context;
    }

    /**
     * D√©finit la valeur de la propri√©t√© context.
     * 
     * @param value
     *     allowed object is
     *     {@link ContextMessage }
     *     
     */
    public void setContext(ContextMessage value) {
        this.context = value;
    }

    /**
     * Obtient la valeur de la propri√©t√© localization.
     * 
     * @return
     *     possible object is
     *     {@link LocalizationMessage }
     *     
     */
    public LocalizationMessage getLocalization() {
        return localization;
    }

    /**
     * D√©finit la valeur de la propri√©t√© localization.
     * 
     * @param value
     *     allowed object is
     *     {@link LocalizationMessage }
     *     
     */
    public void setLocalization(LocalizationMessage value) {
        this.localization = value;
    }

    /**
     * Obtient la valeur de la propri√©t√© security.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link SecurityContext }{@code >}
     *     
     */
    public JAXBElement<SecurityContext> getSecurity() {
        return security;
    }

    /**
     * D√©finit la valeur de la propri√©t√© security.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link SecurityContext }{@code >}
     *     
     */
    public void setSecurity(JAXBElement<SecurityContext> value) {
        this.security = ((JAXBElement<SecurityContext> ) value);
    }

    /**
     * Obtient la valeur de la propri√©t√© version.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * D√©finit la valeur de la propri√©t√© version.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

}

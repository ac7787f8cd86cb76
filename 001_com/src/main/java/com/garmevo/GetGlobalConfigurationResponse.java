package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper holding the global configuration result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getGlobalConfigurationResult"
})
@XmlRootElement(name = "GetGlobalConfigurationResponse")
public class GetGlobalConfigurationResponse {

    // A null field means the element was absent; a present but nil element yields a wrapper whose
    // isNil() is true.
    @XmlElementRef(name = "GetGlobalConfigurationResult", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<GlobalConfigurationMessage> getGlobalConfigurationResult;

    /**
     * Obtient la valeur de la propriété getGlobalConfigurationResult.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link GlobalConfigurationMessage }{@code >}
     *     
     */
    public JAXBElement<GlobalConfigurationMessage> getGetGlobalConfigurationResult() {
        return getGlobalConfigurationResult;
    }

    /**
     * Définit la valeur de la propriété getGlobalConfigurationResult.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link GlobalConfigurationMessage }{@code >}
     *     
     */
    public void setGetGlobalConfigurationResult(JAXBElement<GlobalConfigurationMessage> value) {
        this.getGlobalConfigurationResult = value;
    }

}

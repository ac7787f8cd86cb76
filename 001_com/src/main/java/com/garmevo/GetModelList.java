package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper; propOrder fixes the header first and the model filter second in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "headerMessage",
    "modelFilter"
})
@XmlRootElement(name = "GetModelList")
public class GetModelList {

    // Optional header, left out when the field is null.
    @XmlElementRef(name = "headerMessage", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<HeaderMessage> headerMessage;
    // The model filter is optional too; with a null field no filter element is written.
    @XmlElementRef(name = "modelFilter", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ModelFilter> modelFilter;

    /**
     * Obtient la valeur de la propriété headerMessage.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link HeaderMessage }{@code >}
     *     
     */
    public JAXBElement<HeaderMessage> getHeaderMessage() {
        return headerMessage;
    }

    /**
     * Définit la valeur de la propriété headerMessage.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link HeaderMessage }{@code >}
     *     
     */
    public void setHeaderMessage(JAXBElement<HeaderMessage> value) {
        this.headerMessage = value;
    }

    /**
     * Obtient la valeur de la propriété modelFilter.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ModelFilter }{@code >}
     *     
     */
    public JAXBElement<ModelFilter> getModelFilter() {
        return modelFilter;
    }

    /**
     * Définit la valeur de la propriété modelFilter.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ModelFilter }{@code >}
     *     
     */
    public void setModelFilter(JAXBElement<ModelFilter> value) {
        this.modelFilter = value;
    }

}

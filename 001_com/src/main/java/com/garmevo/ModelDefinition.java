package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Product model definition.
 *
 * <p>Classe Java pour ModelDefinition complex type.
 *
 * <p>Le fragment de sch√©ma suivant indique le contenu attendu figurant dans cette classe.
 *
 * <pre>
 * &lt;complexType name="ModelDefinition">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ListProperties" type="{http://www.garmevo.com}ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1" minOccurs="0"/>
 *         &lt;element name="MandatoryModelProperties" type="{http://www.garmevo.com}ArrayOfstring" minOccurs="0"/>
 *         &lt;element name="MultipleFreeTextProperties" type="{http://www.garmevo.com}ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1" minOccurs="0"/>
 *         &lt;element name="SingleFreeTextProperties" type="{http://www.garmevo.com}ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModelDefinition", propOrder = {
    "listProperties",
    "mandatoryModelProperties",
    "multipleFreeTextProperties",
    "singleFreeTextProperties"
})
public class ModelDefinition {

    // Maps property names to their allowed values; optional, so null omits ListProperties.
    @XmlElementRef(name = "ListProperties", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> listProperties;
    /**
     * List of mandatory model properties.
     *
     */
    @XmlElementRef(name = "MandatoryModelProperties", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> mandatoryModelProperties;
    /**
     * List of free multiple selection model properties.
     *
     */
    @XmlElementRef(name = "MultipleFreeTextProperties", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> multipleFreeTextProperties;
    /**
     * List of free single selection model properties.
     *
     */
    @XmlElementRef(name = "SingleFreeTextProperties", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> singleFreeTextProperties;

    /**
     * Obtient la valeur de la proprit√© listProperties.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 }{@code >}
     *
     */
    public JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> getListProperties() {
        return listProperties;
    }

    /**
     * D√©finit la valeur de la proprit√© listProperties.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 }{@code >}
     *
     */
    public void setListProperties(JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> value) {
        // Wrappers are stored directly; getters return the same instance, so edits through them
        // change this object.
        this.listProperties = ((JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> ) value);
    }

    /**
     * List of mandatory model properties.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *
     */
    public JAXBElement<ArrayOfstring> getMandatoryModelProperties() {
        return mandatoryModelProperties;
    }

    /**
     * D√©finit la valeur de la proprit√© mandatoryModelProperties.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *
     */
    public void setMandatoryModelProperties(JAXBElement<ArrayOfstring> value) {
        this.mandatoryModelProperties = ((JAXBElement<ArrayOfstring> ) value);
    }

    /**
     * List of free multiple selection model properties.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 }{@code >}
     *
     */
    public JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> getMultipleFreeTextProperties() {
        return multipleFreeTextProperties;
    }

    /**
     * D√©finit la valeur de la proprit√© multipleFreeTextProperties.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 }{@code >}
     *
     */
    public void setMultipleFreeTextProperties(JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> value) {
        this.multipleFreeTextProperties = ((JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> ) value);
    }

    /**
     * List of free single selection model properties.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 }{@code >}
     *
     */
    public JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> getSingleFreeTextProperties() {
        return singleFreeTextProperties;
    }

    /**
     * D√©finit la valeur de la proprit√© singleFreeTextProperties.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1 }{@code >}
     *
     */
    public void setSingleFreeTextProperties(JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> value) {
        this.singleFreeTextProperties = ((JAXBElement<ArrayOfKeyValueOfstringArrayOfstringty7Ep6D1> ) value);
    }

}

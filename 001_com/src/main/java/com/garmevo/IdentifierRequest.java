package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies items by a typed list of values; the type applies to every value in the list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifierRequest", propOrder = {"identifierType", "valueList"})
public class IdentifierRequest {

    // Plain element, not a reference: when null it is omitted, and it is written as the enum
    // constant's string.
    @XmlElement(name = "IdentifierType")
    @XmlSchemaType(name = "string")
    protected IdentifierTypeEnum identifierType;

    // Optional list wrapper; null omits ValueList, while a wrapper holding an empty list sends an
    // empty element.
    @XmlElementRef(name = "ValueList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> valueList;

    /**
     * Obtient la valeur de la proprit√© identifierType.
     *
     * @return
     *     possible object is
     *     {@link IdentifierTypeEnum }
     *
     */
    public IdentifierTypeEnum getIdentifierType() {
        return identifierType;
    }

    /**
     * D√©finit la valeur de la proprit√© identifierType.
     *
     * @param value
     *     allowed object is
     *     {@link IdentifierTypeEnum }
     *
     */
    public void setIdentifierType(IdentifierTypeEnum value) {
        this.identifierType = value;
    }

    /**
     * Obtient la valeur de la proprit√© valueList.
     *
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *
     */
    public JAXBElement<ArrayOfstring> getValueList() {
        return valueList;
    }

    /**
     * D√©finit la valeur de la proprit√© valueList.
     *
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *
     */
    public void setValueList(JAXBElement<ArrayOfstring> value) {
        this.valueList = ((JAXBElement<ArrayOfstring> ) value);
    }

}

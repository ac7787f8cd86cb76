package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VariationDescription complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VariationDescription">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="VariantValueDescription" type="{http://schemas.microsoft.com/2003/10/Serialization/}anyURI" minOccurs="0"/>
 *         &lt;element name="VariantValueId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VariationDescription", propOrder = {
    "variantValueDescription",
    "variantValueId"
})
public class VariationDescription {

    // The namespace here is the cdiscount one, not the schema type's, so the element is qualified
    // like the rest of the package; the wrapper keeps absent apart from nil.
    @XmlElementRef(name = "VariantValueDescription", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> variantValueDescription;
    // A plain Integer rather than int so a missing VariantValueId stays null instead of becoming
    // 0, which could be mistaken for a real id.
    @XmlElement(name = "VariantValueId")
    protected Integer variantValueId;

    /**
     * Gets the value of the variantValueDescription property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getVariantValueDescription() {
        // Null means the element was absent; a wrapper whose value is nil means it was sent empty.
        return variantValueDescription;
    }

    /**
     * Sets the value of the variantValueDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setVariantValueDescription(JAXBElement<String> value) {
        this.variantValueDescription = value;
    }

    /**
     * Gets the value of the variantValueId property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getVariantValueId() {
        // Null when the element was not present in the message.
        return variantValueId;
    }

    /**
     * Sets the value of the variantValueId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setVariantValueId(Integer value) {
        this.variantValueId = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour OrderQuestion complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderQuestion">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}DiscussionThreadBase">
 *       &lt;sequence>
 *         &lt;element name="OrderNumber" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderQuestion", propOrder = {
    "orderNumber"
})
@XmlSeeAlso({
    // Listing the subclass lets JAXB know OrderClaim when only this base type is bound, so
    // xsi:type-tagged claims unmarshal into OrderClaim. Removing it would make them load as the
    // base type and drop ClaimType.
    OrderClaim.class
})
public class OrderQuestion
    extends DiscussionThreadBase
{

    // The order number is wrapped so that absence and an explicit nil stay distinct. Subclasses
    // inherit this field and add their own after it in the propOrder sequence.
    @XmlElementRef(name = "OrderNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> orderNumber;

    /**
     * Obtient la valeur de la propriété orderNumber.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getOrderNumber() {
        // Null means the element was absent; also check isNil before reading the value.
        return orderNumber;
    }

    /**
     * Définit la valeur de la propriété orderNumber.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setOrderNumber(JAXBElement<String> value) {
        // The wrapper's name and namespace must match the annotation, or the element is written
        // under the wrong name.
        this.orderNumber = value;
    }

}

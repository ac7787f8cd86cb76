package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour OrderClaim complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderClaim">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}OrderQuestion">
 *       &lt;sequence>
 *         &lt;element name="ClaimType" type="{http://www.garmevo.com}ClaimType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderClaim", propOrder = {
    "claimType"
})
public class OrderClaim
    extends OrderQuestion
{

    // ClaimType is bound as a plain element, so a null value simply omits the ClaimType element;
    // unlike the JAXBElement fields elsewhere, it cannot express an explicit nil. The schema type
    // is a string, so the enum travels as its string form.
    @XmlElement(name = "ClaimType")
    @XmlSchemaType(name = "string")
    protected ClaimType claimType;

    /**
     * Obtient la valeur de la propriété claimType.
     * 
     * @return
     *     possible object is
     *     {@link ClaimType }
     *     
     */
    public ClaimType getClaimType() {
        // May return null when the ClaimType element was absent from the XML, because the schema
        // allows zero occurrences.
        return claimType;
    }

    /**
     * Définit la valeur de la propriété claimType.
     * 
     * @param value
     *     allowed object is
     *     {@link ClaimType }
     *     
     */
    public void setClaimType(ClaimType value) {
        // Passing null removes ClaimType from the next marshalled output.
        this.claimType = value;
    }

}

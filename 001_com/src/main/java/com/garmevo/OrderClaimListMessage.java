package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour OrderClaimListMessage complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderClaimListMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="OrderClaimList" type="{http://www.garmevo.com}ArrayOfOrderClaim" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderClaimListMessage", propOrder = {
    "orderClaimList"
})
public class OrderClaimListMessage
    extends ServiceBaseAPIMessage
{

    // The list is wrapped in a JAXBElement, so an absent list and a nil list are kept distinct;
    // both arrive differently from an empty list. Its name and namespace must match the registered
    // element declaration.
    @XmlElementRef(name = "OrderClaimList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOrderClaim> orderClaimList;

    /**
     * Obtient la valeur de la propriété orderClaimList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderClaim }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOrderClaim> getOrderClaimList() {
        // Returns null when no OrderClaimList element was present; check the wrapper, then its
        // value, before reading claims.
        return orderClaimList;
    }

    /**
     * Définit la valeur de la propriété orderClaimList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderClaim }{@code >}
     *     
     */
    public void setOrderClaimList(JAXBElement<ArrayOfOrderClaim> value) {
        // Setting null omits the element entirely, which differs from sending a nil-marked
        // wrapper.
        this.orderClaimList = value;
    }

}

package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour OrderQuestionListMessage complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderQuestionListMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="OrderQuestionList" type="{http://www.garmevo.com}ArrayOfOrderQuestion" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderQuestionListMessage", propOrder = {
    "orderQuestionList"
})
public class OrderQuestionListMessage
    extends ServiceBaseAPIMessage
{

    // Wrapped to keep an absent list apart from a nil one; the elements may be OrderQuestion or,
    // by subtype registration, OrderClaim.
    @XmlElementRef(name = "OrderQuestionList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOrderQuestion> orderQuestionList;

    /**
     * Obtient la valeur de la propriété orderQuestionList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderQuestion }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOrderQuestion> getOrderQuestionList() {
        // Null when the response held no OrderQuestionList element; items may need an instanceof
        // check to reach claim fields.
        return orderQuestionList;
    }

    /**
     * Définit la valeur de la propriété orderQuestionList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderQuestion }{@code >}
     *     
     */
    public void setOrderQuestionList(JAXBElement<ArrayOfOrderQuestion> value) {
        // Null omits the element from marshalled output.
        this.orderQuestionList = value;
    }

}

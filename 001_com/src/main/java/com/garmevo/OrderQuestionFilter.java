package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour OrderQuestionFilter complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderQuestionFilter">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}DiscussionFilterBase">
 *       &lt;sequence>
 *         &lt;element name="OrderNumberList" type="{http://www.garmevo.com}ArrayOfstring" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderQuestionFilter", propOrder = {
    "orderNumberList"
})
@XmlSeeAlso({
    // Registers the claim filter subtype so a filter sent as OrderClaimFilter keeps its extra flag
    // when bound through this base type. Without it, an xsi:type reference to the subtype cannot
    // be resolved.
    OrderClaimFilter.class
})
public class OrderQuestionFilter
    extends DiscussionFilterBase
{

    // A null list omits the element, which is a different request from an empty list or a nil
    // element.
    @XmlElementRef(name = "OrderNumberList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> orderNumberList;

    /**
     * Obtient la valeur de la propriété orderNumberList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public JAXBElement<ArrayOfstring> getOrderNumberList() {
        // May be null; check the wrapper and isNil before reading the numbers.
        return orderNumberList;
    }

    /**
     * Définit la valeur de la propriété orderNumberList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public void setOrderNumberList(JAXBElement<ArrayOfstring> value) {
        this.orderNumberList = value;
    }

}

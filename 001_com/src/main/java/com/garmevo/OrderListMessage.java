package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour OrderListMessage complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderListMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage">
 *       &lt;sequence>
 *         &lt;element name="OrderList" type="{http://www.garmevo.com}ArrayOfOrder" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderListMessage", propOrder = {
    "orderList"
})
public class OrderListMessage
    extends ServiceBaseAPIMessage
{

    // The order list is wrapped to tell an absent element from an explicit nil; both differ from
    // an empty ArrayOfOrder. The name and namespace must match the registered element declaration.
    @XmlElementRef(name = "OrderList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOrder> orderList;

    /**
     * Obtient la valeur de la propriété orderList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrder }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOrder> getOrderList() {
        // Null means no OrderList element came back; check it before reading orders, since the
        // base message fields may still be filled.
        return orderList;
    }

    /**
     * Définit la valeur de la propriété orderList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrder }{@code >}
     *     
     */
    public void setOrderList(JAXBElement<ArrayOfOrder> value) {
        // Setting null drops the element from marshalled output.
        this.orderList = value;
    }

}

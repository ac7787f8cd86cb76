package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerRefundRequestMessage complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerRefundRequestMessage">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OrderNumber" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="SellerRefundRequestList" type="{http://www.garmevo.com}ArrayOfSellerRefundRequest" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerRefundRequestMessage", propOrder = {"orderNumber", "sellerRefundRequestList"})
public class SellerRefundRequestMessage {

    // Both fields are required and nillable, so they always appear in the output. A null value is
    // written as xsi:nil.
    @XmlElement(name = "OrderNumber", required = true, nillable = true)
    protected String orderNumber;
    // The list wrapper is required. A null list is sent as nil, not as an empty
    // ArrayOfSellerRefundRequest.
    @XmlElement(name = "SellerRefundRequestList", required = true, nillable = true)
    protected ArrayOfSellerRefundRequest sellerRefundRequestList;

    /**
     * Obtient la valeur de la propriété orderNumber.
     *
     * @return possible object is
     * {@link String }
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Définit la valeur de la propriété orderNumber.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOrderNumber(String value) {
        this.orderNumber = value;
    }

    /**
     * Obtient la valeur de la propriété sellerRefundRequestList.
     *
     * @return possible object is
     * {@link ArrayOfSellerRefundRequest }
     */
    public ArrayOfSellerRefundRequest getSellerRefundRequestList() {
        // May be null when the element was nil. Check this before iterating the requests.
        return sellerRefundRequestList;
    }

    /**
     * Définit la valeur de la propriété sellerRefundRequestList.
     *
     * @param value allowed object is
     *              {@link ArrayOfSellerRefundRequest }
     */
    public void setSellerRefundRequestList(ArrayOfSellerRefundRequest value) {
        this.sellerRefundRequestList = value;
    }

}

package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour SellerRefundResultMessage complex type.
 * <p>
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * <p>
 * <pre>
 * &lt;complexType name="SellerRefundResultMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages}ServiceMessage">
 *       &lt;sequence>
 *         &lt;element name="OrderNumber" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="SellerRefundResultList" type="{http://www.garmevo.com}ArrayOfSellerRefundResult" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SellerRefundResultMessage", propOrder = {"orderNumber", "sellerRefundResultList"})
public class SellerRefundResultMessage
        extends ServiceMessage {

    // This extends ServiceMessage directly, not ServiceBaseAPIMessage, so there are no ErrorList,
    // SellerLogin or TokenId fields. The outcome is carried only by ErrorMessage and
    // OperationSuccess.
    @XmlElement(name = "OrderNumber", required = true, nillable = true)
    protected String orderNumber;
    // Required and nillable: a null list is written as xsi:nil.
    @XmlElement(name = "SellerRefundResultList", required = true, nillable = true)
    protected ArrayOfSellerRefundResult sellerRefundResultList;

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
     * Obtient la valeur de la propriété sellerRefundResultList.
     *
     * @return possible object is
     * {@link ArrayOfSellerRefundResult }
     */
    public ArrayOfSellerRefundResult getSellerRefundResultList() {
        // Null when the list was nil. Check OperationSuccess before iterating the results.
        return sellerRefundResultList;
    }

    /**
     * Définit la valeur de la propriété sellerRefundResultList.
     *
     * @param value allowed object is
     *              {@link ArrayOfSellerRefundResult }
     */
    public void setSellerRefundResultList(ArrayOfSellerRefundResult value) {
        this.sellerRefundResultList = value;
    }

}

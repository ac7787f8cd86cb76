package com.garmevo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CreateRefundVoucherMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CreateRefundVoucherMessage"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.garmevo.com}ServiceBaseAPIMessage"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="CommercialGestureList" type="{}ArrayOfRefundInformationMessage"/&gt;
 *         &lt;element name="OrderNumber" type="{http://www.garmevo.com}NonEmptyStringHavingMaxLengthOf35"/&gt;
 *         &lt;element name="SellerRefundList" type="{}ArrayOfSellerRefundResult"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateRefundVoucherMessage", propOrder = {
    "commercialGestureList",
    "orderNumber",
    "sellerRefundList"
})
public class CreateRefundVoucherMessage
    extends ServiceBaseAPIMessage
{

    // Both lists and the order number must appear as elements, but nillable lets each be sent as
    // an explicit nil element when the Java field is null.
    @XmlElement(name = "CommercialGestureList", required = true, nillable = true)
    protected ArrayOfRefundInformationMessage commercialGestureList;
    // The order number is declared in the schema as a non-empty string of at most 35 characters;
    // this class does not check that, so a longer or empty value is only rejected by whoever
    // validates against the schema.
    @XmlElement(name = "OrderNumber", required = true, nillable = true)
    protected String orderNumber;
    // Unlike the request, this list is a plain field rather than a JAXBElement, so a null here
    // always marshals as a nil element and never as an absent one.
    @XmlElement(name = "SellerRefundList", required = true, nillable = true)
    protected ArrayOfSellerRefundResult sellerRefundList;

    /**
     * Obtient la valeur de la propriété commercialGestureList.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfRefundInformationMessage }
     *     
     */
    public ArrayOfRefundInformationMessage getCommercialGestureList() {
        return commercialGestureList;
    }

    /**
     * Définit la valeur de la propriété commercialGestureList.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfRefundInformationMessage }
     *     
     */
    public void setCommercialGestureList(ArrayOfRefundInformationMessage value) {
        this.commercialGestureList = value;
    }

    /**
     * Obtient la valeur de la propriété orderNumber.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Définit la valeur de la propriété orderNumber.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrderNumber(String value) {
        this.orderNumber = value;
    }

    /**
     * Obtient la valeur de la propriété sellerRefundList.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfSellerRefundResult }
     *     
     */
    public ArrayOfSellerRefundResult getSellerRefundList() {
        return sellerRefundList;
    }

    /**
     * Définit la valeur de la propriété sellerRefundList.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfSellerRefundResult }
     *     
     */
    public void setSellerRefundList(ArrayOfSellerRefundResult value) {
        this.sellerRefundList = value;
    }

}

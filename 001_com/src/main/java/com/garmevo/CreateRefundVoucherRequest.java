package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour CreateRefundVoucherRequest complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="CreateRefundVoucherRequest"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="CommercialGestureList" type="{http://www.garmevo.com}ArrayOfRefundInformation" minOccurs="0"/&gt;
 *         &lt;element name="OrderNumber" type="{http://www.garmevo.com}NonEmptyStringHavingMaxLengthOf35"/&gt;
 *         &lt;element name="SellerRefundList" type="{http://www.garmevo.com}ArrayOfSellerRefundRequest" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateRefundVoucherRequest", propOrder = {
    "commercialGestureList",
    "orderNumber",
    "sellerRefundList"
})
public class CreateRefundVoucherRequest {

    // JAXBElement wrapping lets the optional list tell three states apart: null means the element
    // is omitted, a wrapper with nil set sends an explicit nil, and a wrapper holding a value
    // sends the list.
    @XmlElementRef(name = "CommercialGestureList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfRefundInformation> commercialGestureList;
    // The order number is a required element, so a null value still produces an element, marked
    // nil, rather than being left out; the schema expects a non-empty string of at most 35
    // characters.
    @XmlElement(name = "OrderNumber", required = true, nillable = true)
    protected String orderNumber;
    // As with the gesture list, a null field omits SellerRefundList entirely, which differs from
    // sending it as nil inside a JAXBElement.
    @XmlElementRef(name = "SellerRefundList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfSellerRefundRequest> sellerRefundList;

    /**
     * Obtient la valeur de la propriété commercialGestureList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfRefundInformation }{@code >}
     *     
     */
    public JAXBElement<ArrayOfRefundInformation> getCommercialGestureList() {
        return commercialGestureList;
    }

    /**
     * Définit la valeur de la propriété commercialGestureList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfRefundInformation }{@code >}
     *     
     */
    public void setCommercialGestureList(JAXBElement<ArrayOfRefundInformation> value) {
        // The wrapper's element name and namespace must match the annotation; a JAXBElement built
        // for another name will not be bound to this field.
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
     *     {@link JAXBElement }{@code <}{@link ArrayOfSellerRefundRequest }{@code >}
     *     
     */
    public JAXBElement<ArrayOfSellerRefundRequest> getSellerRefundList() {
        return sellerRefundList;
    }

    /**
     * Définit la valeur de la propriété sellerRefundList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfSellerRefundRequest }{@code >}
     *     
     */
    public void setSellerRefundList(JAXBElement<ArrayOfSellerRefundRequest> value) {
        this.sellerRefundList = value;
    }

}

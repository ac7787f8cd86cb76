package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field-bound type; propOrder fixes element order on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateOrderLine", propOrder = {
    "acceptationState",
    "productCondition",
    "sellerProductId",
    "typeOfReturn"
})
public class ValidateOrderLine {

    // Bound as a schema string; null omits the element.
    @XmlElement(name = "AcceptationState")
    @XmlSchemaType(name = "string")
    protected AcceptationStateEnum acceptationState;
    // Bound as a schema string; null omits the element.
    @XmlElement(name = "ProductCondition")
    @XmlSchemaType(name = "string")
    protected ProductConditionEnum productCondition;
    // Wrapped so an explicit nil can be sent apart from leaving the element out.
    @XmlElementRef(name = "SellerProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sellerProductId;
    // Wrapped enum-like value; null field omits it, wrapped null sends nil.
    @XmlElementRef(name = "TypeOfReturn", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<AskingForReturnType> typeOfReturn;

    /**
     * Obtient la valeur de la propriété acceptationState.
     * 
     * @return
     *     possible object is
     *     {@link AcceptationStateEnum }
     *     
     */
    public AcceptationStateEnum getAcceptationState() {
        return acceptationState;
    }

    /**
     * Définit la valeur de la propriété acceptationState.
     * 
     * @param value
     *     allowed object is
     *     {@link AcceptationStateEnum }
     *     
     */
    public void setAcceptationState(AcceptationStateEnum value) {
        this.acceptationState = value;
    }

    /**
     * Obtient la valeur de la propriété productCondition.
     * 
     * @return
     *     possible object is
     *     {@link ProductConditionEnum }
     *     
     */
    public ProductConditionEnum getProductCondition() {
        return productCondition;
    }

    /**
     * Définit la valeur de la propriété productCondition.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductConditionEnum }
     *     
     */
    public void setProductCondition(ProductConditionEnum value) {
        this.productCondition = value;
    }

    /**
     * Obtient la valeur de la propriété sellerProductId.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSellerProductId() {
        return sellerProductId;
    }

    /**
     * Définit la valeur de la propriété sellerProductId.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSellerProductId(JAXBElement<String> value) {
        this.sellerProductId = value;
    }

    /**
     * Obtient la valeur de la propriété typeOfReturn.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link AskingForReturnType }{@code >}
     *     
     */
    public JAXBElement<AskingForReturnType> getTypeOfReturn() {
        return typeOfReturn;
    }

    /**
     * Définit la valeur de la propriété typeOfReturn.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link AskingForReturnType }{@code >}
     *     
     */
    public void setTypeOfReturn(JAXBElement<AskingForReturnType> value) {
        this.typeOfReturn = value;
    }

}

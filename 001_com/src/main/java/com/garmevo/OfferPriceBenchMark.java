package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access with a fixed element order from propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferPriceBenchMark", propOrder = {
    "bestOfferPrice",
    "productCondition",
    "productState",
    "shippingCharges"
})
public class OfferPriceBenchMark {

    @XmlElement(name = "BestOfferPrice")
    protected BigDecimal bestOfferPrice;
    // Condition and state are separate enums, each serialized as its string value; an unrecognized
    // value unmarshals to null.
    @XmlElement(name = "ProductCondition")
    @XmlSchemaType(name = "string")
    protected ProductConditionEnum productCondition;
    @XmlElement(name = "ProductState")
    @XmlSchemaType(name = "string")
    protected ProductStateEnum productState;
    // Shipping charges are kept apart from BestOfferPrice; this class never adds the two.
    @XmlElement(name = "ShippingCharges")
    protected BigDecimal shippingCharges;

    /**
     * Recupère la valeur de la propriété bestOfferPrice.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getBestOfferPrice() {
        return bestOfferPrice;
    }

    /**
     * Définit la valeur de la propriété bestOfferPrice.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setBestOfferPrice(BigDecimal value) {
        this.bestOfferPrice = value;
    }

    /**
     * Recupère la valeur de la propriété productCondition.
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
     * Recupère la valeur de la propriété productState.
     * 
     * @return
     *     possible object is
     *     {@link ProductStateEnum }
     *     
     */
    public ProductStateEnum getProductState() {
        return productState;
    }

    /**
     * Définit la valeur de la propriété productState.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductStateEnum }
     *     
     */
    public void setProductState(ProductStateEnum value) {
        this.productState = value;
    }

    /**
     * Recupère la valeur de la propriété shippingCharges.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getShippingCharges() {
        return shippingCharges;
    }

    /**
     * Définit la valeur de la propriété shippingCharges.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setShippingCharges(BigDecimal value) {
        this.shippingCharges = value;
    }

}

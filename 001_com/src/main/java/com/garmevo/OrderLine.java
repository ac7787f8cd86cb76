package com.garmevo;

import java.math.BigDecimal;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour OrderLine complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderLine">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AcceptationState" type="{http://www.garmevo.com}AcceptationState" minOccurs="0"/>
 *         &lt;element name="CategoryCode" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="DeliveryDateMax" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="DeliveryDateMin" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="HasClaim" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="InitialPrice" type="{http://schemas.microsoft.com/2003/10/Serialization/}decimal" minOccurs="0"/>
 *         &lt;element name="IsCDAV" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="IsNegotiated" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="IsProductEanGenerated" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="OrderLineChildList" type="{http://www.garmevo.com}ArrayOfOrderLine" minOccurs="0"/>
 *         &lt;element name="ProductCondition" type="{http://www.garmevo.com}ProductCondition" minOccurs="0"/>
 *         &lt;element name="ProductEan" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="ProductId" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="PurchasePrice" type="{http://schemas.microsoft.com/2003/10/Serialization/}decimal" minOccurs="0"/>
 *         &lt;element name="Quantity" type="{http://schemas.microsoft.com/2003/10/Serialization/}int" minOccurs="0"/>
 *         &lt;element name="RefundShippingCharges" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="RowId" type="{http://schemas.microsoft.com/2003/10/Serialization/}int" minOccurs="0"/>
 *         &lt;element name="SellerProductId" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="ShippingDateMax" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="ShippingDateMin" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="Sku" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="SkuParent" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="UnitAdditionalShippingCharges" type="{http://schemas.microsoft.com/2003/10/Serialization/}decimal" minOccurs="0"/>
 *         &lt;element name="UnitShippingCharges" type="{http://schemas.microsoft.com/2003/10/Serialization/}decimal" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderLine", propOrder = {
    "acceptationState",
    "categoryCode",
    "deliveryDateMax",
    "deliveryDateMin",
    "hasClaim",
    "initialPrice",
    "isCDAV",
    "isNegotiated",
    "isProductEanGenerated",
    "name",
    "orderLineChildList",
    "productCondition",
    "productEan",
    "productId",
    "purchasePrice",
    "quantity",
    "refundShippingCharges",
    "rowId",
    "sellerProductId",
    "shippingDateMax",
    "shippingDateMin",
    "sku",
    "skuParent",
    "unitAdditionalShippingCharges",
    "unitShippingCharges"
})
public class OrderLine {

    // This type mixes two bindings. Fields with @XmlElementRef are JAXBElement wrappers that can
    // be absent, nil or hold a value. Fields with @XmlElement are plain types where null only
    // means absent. Switching a field between the two changes its getter and setter types for
    // every caller.
    @XmlElementRef(name = "AcceptationState", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<AcceptationStateEnum> acceptationState;
    @XmlElementRef(name = "CategoryCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> categoryCode;
    // The delivery and shipping dates use the W3C dateTime type, not the serialization namespace,
    // and are plain fields. A missing date therefore reads as null.
    @XmlElement(name = "DeliveryDateMax")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar deliveryDateMax;
    @XmlElement(name = "DeliveryDateMin")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar deliveryDateMin;
    @XmlElement(name = "HasClaim")
    protected Boolean hasClaim;
    // The price is BigDecimal so decimal values keep their exact scale; compare with compareTo,
    // not equals, because equals also compares scale, so 10.0 and 10.00 are not equal under
    // equals.
    @XmlElementRef(name = "InitialPrice", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<BigDecimal> initialPrice;
    @XmlElement(name = "IsCDAV")
    protected Boolean isCDAV;
    @XmlElementRef(name = "IsNegotiated", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Boolean> isNegotiated;
    @XmlElement(name = "IsProductEanGenerated")
    protected Boolean isProductEanGenerated;
    @XmlElementRef(name = "Name", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;
    // Lines may nest: each child list holds further OrderLine objects, so code walking it should
    // recurse and allow for a missing list at any depth.
    @XmlElementRef(name = "OrderLineChildList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOrderLine> orderLineChildList;
    @XmlElementRef(name = "ProductCondition", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ProductConditionEnum> productCondition;
    @XmlElementRef(name = "ProductEan", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productEan;
    @XmlElementRef(name = "ProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productId;
    // PurchasePrice is a plain BigDecimal, so it cannot be nil, unlike the wrapped initialPrice.
    // Null means the element was absent.
    @XmlElement(name = "PurchasePrice")
    protected BigDecimal purchasePrice;
    // Quantity is an Integer that can be null. Unboxing it for arithmetic throws when the element
    // was missing.
    @XmlElement(name = "Quantity")
    protected Integer quantity;
    @XmlElementRef(name = "RefundShippingCharges", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Boolean> refundShippingCharges;
    // RowId may also be null, so check it before using it as a key.
    @XmlElement(name = "RowId")
    protected Integer rowId;
    @XmlElementRef(name = "SellerProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sellerProductId;
    @XmlElement(name = "ShippingDateMax")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar shippingDateMax;
    @XmlElement(name = "ShippingDateMin")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar shippingDateMin;
    @XmlElementRef(name = "Sku", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sku;
    @XmlElementRef(name = "SkuParent", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> skuParent;
    // Both per-unit charges are BigDecimal and may be null. To total them over the quantity, for
    // example 2 units at 3.50 plus 1.00 additional, the caller must handle nulls itself; this
    // class computes nothing.
    @XmlElement(name = "UnitAdditionalShippingCharges")
    protected BigDecimal unitAdditionalShippingCharges;
    @XmlElement(name = "UnitShippingCharges")
    protected BigDecimal unitShippingCharges;

    /**
     * Obtient la valeur de la propriété acceptationState.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link AcceptationStateEnum }{@code >}
     *     
     */
    public JAXBElement<AcceptationStateEnum> getAcceptationState() {
        // Null means no AcceptationState element; a nil wrapper means one was sent but empty.
        return acceptationState;
    }

    /**
     * Définit la valeur de la propriété acceptationState.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link AcceptationStateEnum }{@code >}
     *     
     */
    public void setAcceptationState(JAXBElement<AcceptationStateEnum> value) {
        this.acceptationState = value;
    }

    /**
     * Obtient la valeur de la propriété categoryCode.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getCategoryCode() {
        return categoryCode;
    }

    /**
     * Définit la valeur de la propriété categoryCode.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setCategoryCode(JAXBElement<String> value) {
        this.categoryCode = value;
    }

    /**
     * Obtient la valeur de la propriété deliveryDateMax.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDeliveryDateMax() {
        return deliveryDateMax;
    }

    /**
     * Définit la valeur de la propriété deliveryDateMax.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDeliveryDateMax(XMLGregorianCalendar value) {
        this.deliveryDateMax = value;
    }

    /**
     * Obtient la valeur de la propriété deliveryDateMin.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDeliveryDateMin() {
        return deliveryDateMin;
    }

    /**
     * Définit la valeur de la propriété deliveryDateMin.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDeliveryDateMin(XMLGregorianCalendar value) {
        this.deliveryDateMin = value;
    }

    /**
     * Obtient la valeur de la propriété hasClaim.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isHasClaim() {
        // Returns a Boolean that may be null, so direct use in an if statement can throw.
        return hasClaim;
    }

    /**
     * Définit la valeur de la propriété hasClaim.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setHasClaim(Boolean value) {
        this.hasClaim = value;
    }

    /**
     * Obtient la valeur de la propriété initialPrice.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     *     
     */
    public JAXBElement<BigDecimal> getInitialPrice() {
        // Unwrap with getValue only after checking both the wrapper and isNil.
        return initialPrice;
    }

    /**
     * Définit la valeur de la propriété initialPrice.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     *     
     */
    public void setInitialPrice(JAXBElement<BigDecimal> value) {
        this.initialPrice = value;
    }

    /**
     * Obtient la valeur de la propriété isCDAV.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsCDAV() {
        // A null result means the flag was not sent, not that it is false.
        return isCDAV;
    }

    /**
     * Définit la valeur de la propriété isCDAV.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsCDAV(Boolean value) {
        this.isCDAV = value;
    }

    /**
     * Obtient la valeur de la propriété isNegotiated.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     *     
     */
    public JAXBElement<Boolean> getIsNegotiated() {
        return isNegotiated;
    }

    /**
     * Définit la valeur de la propriété isNegotiated.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     *     
     */
    public void setIsNegotiated(JAXBElement<Boolean> value) {
        this.isNegotiated = value;
    }

    /**
     * Obtient la valeur de la propriété isProductEanGenerated.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsProductEanGenerated() {
        return isProductEanGenerated;
    }

    /**
     * Définit la valeur de la propriété isProductEanGenerated.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsProductEanGenerated(Boolean value) {
        this.isProductEanGenerated = value;
    }

    /**
     * Obtient la valeur de la propriété name.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getName() {
        return name;
    }

    /**
     * Définit la valeur de la propriété name.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setName(JAXBElement<String> value) {
        this.name = value;
    }

    /**
     * Obtient la valeur de la propriété orderLineChildList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderLine }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOrderLine> getOrderLineChildList() {
        // May be null at any nesting level; child lines share this same class.
        return orderLineChildList;
    }

    /**
     * Définit la valeur de la propriété orderLineChildList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderLine }{@code >}
     *     
     */
    public void setOrderLineChildList(JAXBElement<ArrayOfOrderLine> value) {
        this.orderLineChildList = value;
    }

    /**
     * Obtient la valeur de la propriété productCondition.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ProductConditionEnum }{@code >}
     *     
     */
    public JAXBElement<ProductConditionEnum> getProductCondition() {
        return productCondition;
    }

    /**
     * Définit la valeur de la propriété productCondition.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ProductConditionEnum }{@code >}
     *     
     */
    public void setProductCondition(JAXBElement<ProductConditionEnum> value) {
        this.productCondition = value;
    }

    /**
     * Obtient la valeur de la propriété productEan.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getProductEan() {
        return productEan;
    }

    /**
     * Définit la valeur de la propriété productEan.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setProductEan(JAXBElement<String> value) {
        this.productEan = value;
    }

    /**
     * Obtient la valeur de la propriété productId.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getProductId() {
        return productId;
    }

    /**
     * Définit la valeur de la propriété productId.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setProductId(JAXBElement<String> value) {
        this.productId = value;
    }

    /**
     * Obtient la valeur de la propriété purchasePrice.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getPurchasePrice() {
        // Read this apart from initialPrice, whose null and nil states are told apart by its
        // wrapper.
        return purchasePrice;
    }

    /**
     * Définit la valeur de la propriété purchasePrice.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setPurchasePrice(BigDecimal value) {
        this.purchasePrice = value;
    }

    /**
     * Obtient la valeur de la propriété quantity.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getQuantity() {
        // May be null, so unbox with care.
        return quantity;
    }

    /**
     * Définit la valeur de la propriété quantity.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setQuantity(Integer value) {
        this.quantity = value;
    }

    /**
     * Obtient la valeur de la propriété refundShippingCharges.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     *     
     */
    public JAXBElement<Boolean> getRefundShippingCharges() {
        return refundShippingCharges;
    }

    /**
     * Définit la valeur de la propriété refundShippingCharges.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     *     
     */
    public void setRefundShippingCharges(JAXBElement<Boolean> value) {
        this.refundShippingCharges = value;
    }

    /**
     * Obtient la valeur de la propriété rowId.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRowId() {
        // May be null when RowId was omitted.
        return rowId;
    }

    /**
     * Définit la valeur de la propriété rowId.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRowId(Integer value) {
        this.rowId = value;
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
     * Obtient la valeur de la propriété shippingDateMax.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getShippingDateMax() {
        return shippingDateMax;
    }

    /**
     * Définit la valeur de la propriété shippingDateMax.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setShippingDateMax(XMLGregorianCalendar value) {
        this.shippingDateMax = value;
    }

    /**
     * Obtient la valeur de la propriété shippingDateMin.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getShippingDateMin() {
        return shippingDateMin;
    }

    /**
     * Définit la valeur de la propriété shippingDateMin.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setShippingDateMin(XMLGregorianCalendar value) {
        this.shippingDateMin = value;
    }

    /**
     * Obtient la valeur de la propriété sku.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSku() {
        return sku;
    }

    /**
     * Définit la valeur de la propriété sku.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSku(JAXBElement<String> value) {
        this.sku = value;
    }

    /**
     * Obtient la valeur de la propriété skuParent.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSkuParent() {
        return skuParent;
    }

    /**
     * Définit la valeur de la propriété skuParent.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSkuParent(JAXBElement<String> value) {
        this.skuParent = value;
    }

    /**
     * Obtient la valeur de la propriété unitAdditionalShippingCharges.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getUnitAdditionalShippingCharges() {
        // May be null; sums that use it need a zero default chosen by the caller.
        return unitAdditionalShippingCharges;
    }

    /**
     * Définit la valeur de la propriété unitAdditionalShippingCharges.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setUnitAdditionalShippingCharges(BigDecimal value) {
        this.unitAdditionalShippingCharges = value;
    }

    /**
     * Obtient la valeur de la propriété unitShippingCharges.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getUnitShippingCharges() {
        // May be null, as with the additional charges.
        return unitShippingCharges;
    }

    /**
     * Définit la valeur de la propriété unitShippingCharges.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setUnitShippingCharges(BigDecimal value) {
        this.unitShippingCharges = value;
    }

}

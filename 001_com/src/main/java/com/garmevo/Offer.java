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
 * Field access binding; propOrder fixes the element order written on marshalling, so a new field
 * must also be listed there or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Offer", propOrder = {
    "bestShippingCharges",
    "comments",
    "creationDate",
    "deaTax",
    "discountList",
    "ecoTax",
    "integrationPrice",
    "isCDAV",
    "lastUpdateDate",
    "minimumPriceForPriceAlignment",
    "offerBenchMark",
    "offerPoolList",
    "offerState",
    "parentProductId",
    "price",
    "priceMustBeAligned",
    "productCondition",
    "productEan",
    "productId",
    "productPackagingUnit",
    "productPackagingUnitPrice",
    "productPackagingValue",
    "sellerProductId",
    "shippingInformationList",
    "stock",
    "strikedPrice",
    "vatRate"
})
public class Offer {

    // Plain XmlElement fields are written as-is when non-null and omitted when null; they cannot
    // carry an explicit nil the way the JAXBElement fields can.
    @XmlElement(name = "BestShippingCharges")
    protected BigDecimal bestShippingCharges;
    // A null field means the element is left out entirely; a JAXBElement whose nil flag is set
    // sends the element as nil instead.
    @XmlElementRef(name = "Comments", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> comments;
    // Serialized as xs:dateTime, so the calendar's timezone and fraction fields appear in the
    // output only when they are set.
    @XmlElement(name = "CreationDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "DeaTax")
    protected BigDecimal deaTax;
    @XmlElementRef(name = "DiscountList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfDiscountComponent> discountList;
    @XmlElement(name = "EcoTax")
    protected BigDecimal ecoTax;
    @XmlElement(name = "IntegrationPrice")
    protected BigDecimal integrationPrice;
    // Boxed Boolean so that an absent element stays null rather than defaulting to false.
    @XmlElement(name = "IsCDAV")
    protected Boolean isCDAV;
    @XmlElement(name = "LastUpdateDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastUpdateDate;
    @XmlElementRef(name = "MinimumPriceForPriceAlignment", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<BigDecimal> minimumPriceForPriceAlignment;
    @XmlElementRef(name = "OfferBenchMark", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferPriceBenchMark> offerBenchMark;
    @XmlElementRef(name = "OfferPoolList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOfferPool> offerPoolList;
    // Written as the enum's XML string value; unmarshalling an unknown string leaves this field
    // null rather than failing.
    @XmlElement(name = "OfferState")
    @XmlSchemaType(name = "string")
    protected OfferStateEnum offerState;
    @XmlElementRef(name = "ParentProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> parentProductId;
    @XmlElement(name = "Price")
    protected BigDecimal price;
    // Despite the name, this holds an action value from PriceAlignmentAction, not a yes/no flag.
    @XmlElement(name = "PriceMustBeAligned")
    @XmlSchemaType(name = "string")
    protected PriceAlignmentAction priceMustBeAligned;
    @XmlElement(name = "ProductCondition")
    @XmlSchemaType(name = "string")
    protected ProductConditionEnum productCondition;
    @XmlElementRef(name = "ProductEan", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productEan;
    @XmlElementRef(name = "ProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> productId;
    @XmlElement(name = "ProductPackagingUnit")
    @XmlSchemaType(name = "string")
    protected ProductPackagingUnit productPackagingUnit;
    @XmlElement(name = "ProductPackagingUnitPrice")
    protected BigDecimal productPackagingUnitPrice;
    @XmlElement(name = "ProductPackagingValue")
    protected BigDecimal productPackagingValue;
    @XmlElementRef(name = "SellerProductId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sellerProductId;
    @XmlElementRef(name = "ShippingInformationList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfShippingInformation> shippingInformationList;
    // Boxed Integer so a missing Stock element reads back as null, distinct from a stock of zero.
    @XmlElement(name = "Stock")
    protected Integer stock;
    // Optional and nillable, unlike Price, which is a plain element that is omitted when null.
    @XmlElementRef(name = "StrikedPrice", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<BigDecimal> strikedPrice;
    @XmlElement(name = "VatRate")
    protected BigDecimal vatRate;

    /**
     * Recupère la valeur de la propriété bestShippingCharges.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getBestShippingCharges() {
        return bestShippingCharges;
    }

    /**
     * Définit la valeur de la propriété bestShippingCharges.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setBestShippingCharges(BigDecimal value) {
        this.bestShippingCharges = value;
    }

    /**
     * Recupère la valeur de la propriété comments.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getComments() {
        return comments;
    }

    /**
     * Définit la valeur de la propriété comments.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setComments(JAXBElement<String> value) {
        this.comments = value;
    }

    /**
     * Recupère la valeur de la propriété creationDate.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    /**
     * Définit la valeur de la propriété creationDate.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    /**
     * Recupère la valeur de la propriété deaTax.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getDeaTax() {
        return deaTax;
    }

    /**
     * Définit la valeur de la propriété deaTax.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setDeaTax(BigDecimal value) {
        this.deaTax = value;
    }

    /**
     * Recupère la valeur de la propriété discountList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfDiscountComponent }{@code >}
     *     
     */
    public JAXBElement<ArrayOfDiscountComponent> getDiscountList() {
        return discountList;
    }

    /**
     * Définit la valeur de la propriété discountList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfDiscountComponent }{@code >}
     *     
     */
    public void setDiscountList(JAXBElement<ArrayOfDiscountComponent> value) {
        this.discountList = value;
    }

    /**
     * Recupère la valeur de la propriété ecoTax.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getEcoTax() {
        return ecoTax;
    }

    /**
     * Définit la valeur de la propriété ecoTax.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setEcoTax(BigDecimal value) {
        this.ecoTax = value;
    }

    /**
     * Recupère la valeur de la propriété integrationPrice.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getIntegrationPrice() {
        return integrationPrice;
    }

    /**
     * Définit la valeur de la propriété integrationPrice.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setIntegrationPrice(BigDecimal value) {
        this.integrationPrice = value;
    }

    /**
     * Recupère la valeur de la propriété isCDAV.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsCDAV() {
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
     * Recupère la valeur de la propriété lastUpdateDate.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * Définit la valeur de la propriété lastUpdateDate.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLastUpdateDate(XMLGregorianCalendar value) {
        this.lastUpdateDate = value;
    }

    /**
     * Recupère la valeur de la propriété minimumPriceForPriceAlignment.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     *     
     */
    public JAXBElement<BigDecimal> getMinimumPriceForPriceAlignment() {
        return minimumPriceForPriceAlignment;
    }

    /**
     * Définit la valeur de la propriété minimumPriceForPriceAlignment.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     *     
     */
    public void setMinimumPriceForPriceAlignment(JAXBElement<BigDecimal> value) {
        this.minimumPriceForPriceAlignment = value;
    }

    /**
     * Recupère la valeur de la propriété offerBenchMark.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferPriceBenchMark }{@code >}
     *     
     */
    public JAXBElement<OfferPriceBenchMark> getOfferBenchMark() {
        return offerBenchMark;
    }

    /**
     * Définit la valeur de la propriété offerBenchMark.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferPriceBenchMark }{@code >}
     *     
     */
    public void setOfferBenchMark(JAXBElement<OfferPriceBenchMark> value) {
        this.offerBenchMark = value;
    }

    /**
     * Recupère la valeur de la propriété offerPoolList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferPool }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOfferPool> getOfferPoolList() {
        return offerPoolList;
    }

    /**
     * Définit la valeur de la propriété offerPoolList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOfferPool }{@code >}
     *     
     */
    public void setOfferPoolList(JAXBElement<ArrayOfOfferPool> value) {
        this.offerPoolList = value;
    }

    /**
     * Recupère la valeur de la propriété offerState.
     * 
     * @return
     *     possible object is
     *     {@link OfferStateEnum }
     *     
     */
    public OfferStateEnum getOfferState() {
        return offerState;
    }

    /**
     * Définit la valeur de la propriété offerState.
     * 
     * @param value
     *     allowed object is
     *     {@link OfferStateEnum }
     *     
     */
    public void setOfferState(OfferStateEnum value) {
        this.offerState = value;
    }

    /**
     * Recupère la valeur de la propriété parentProductId.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getParentProductId() {
        return parentProductId;
    }

    /**
     * Définit la valeur de la propriété parentProductId.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setParentProductId(JAXBElement<String> value) {
        this.parentProductId = value;
    }

    /**
     * Recupère la valeur de la propriété price.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Définit la valeur de la propriété price.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setPrice(BigDecimal value) {
        this.price = value;
    }

    /**
     * Recupère la valeur de la propriété priceMustBeAligned.
     * 
     * @return
     *     possible object is
     *     {@link PriceAlignmentAction }
     *     
     */
    public PriceAlignmentAction getPriceMustBeAligned() {
        return priceMustBeAligned;
    }

    /**
     * Définit la valeur de la propriété priceMustBeAligned.
     * 
     * @param value
     *     allowed object is
     *     {@link PriceAlignmentAction }
     *     
     */
    public void setPriceMustBeAligned(PriceAlignmentAction value) {
        this.priceMustBeAligned = value;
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
     * Recupère la valeur de la propriété productEan.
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
     * Recupère la valeur de la propriété productId.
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
     * Recupère la valeur de la propriété productPackagingUnit.
     * 
     * @return
     *     possible object is
     *     {@link ProductPackagingUnit }
     *     
     */
    public ProductPackagingUnit getProductPackagingUnit() {
        return productPackagingUnit;
    }

    /**
     * Définit la valeur de la propriété productPackagingUnit.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductPackagingUnit }
     *     
     */
    public void setProductPackagingUnit(ProductPackagingUnit value) {
        this.productPackagingUnit = value;
    }

    /**
     * Recupère la valeur de la propriété productPackagingUnitPrice.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getProductPackagingUnitPrice() {
        return productPackagingUnitPrice;
    }

    /**
     * Définit la valeur de la propriété productPackagingUnitPrice.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setProductPackagingUnitPrice(BigDecimal value) {
        this.productPackagingUnitPrice = value;
    }

    /**
     * Recupère la valeur de la propriété productPackagingValue.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getProductPackagingValue() {
        return productPackagingValue;
    }

    /**
     * Définit la valeur de la propriété productPackagingValue.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setProductPackagingValue(BigDecimal value) {
        this.productPackagingValue = value;
    }

    /**
     * Recupère la valeur de la propriété sellerProductId.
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
     * Recupère la valeur de la propriété shippingInformationList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfShippingInformation }{@code >}
     *     
     */
    public JAXBElement<ArrayOfShippingInformation> getShippingInformationList() {
        return shippingInformationList;
    }

    /**
     * Définit la valeur de la propriété shippingInformationList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfShippingInformation }{@code >}
     *     
     */
    public void setShippingInformationList(JAXBElement<ArrayOfShippingInformation> value) {
        this.shippingInformationList = value;
    }

    /**
     * Recupère la valeur de la propriété stock.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getStock() {
        return stock;
    }

    /**
     * Définit la valeur de la propriété stock.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setStock(Integer value) {
        this.stock = value;
    }

    /**
     * Recupère la valeur de la propriété strikedPrice.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     *     
     */
    public JAXBElement<BigDecimal> getStrikedPrice() {
        return strikedPrice;
    }

    /**
     * Définit la valeur de la propriété strikedPrice.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link BigDecimal }{@code >}
     *     
     */
    public void setStrikedPrice(JAXBElement<BigDecimal> value) {
        this.strikedPrice = value;
    }

    /**
     * Recupère la valeur de la propriété vatRate.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getVatRate() {
        return vatRate;
    }

    /**
     * Définit la valeur de la propriété vatRate.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setVatRate(BigDecimal value) {
        this.vatRate = value;
    }

}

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
 * <p>Java class for Order complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Order", propOrder = {
    "archiveParcelList",
    "billingAddress",
    "corporation",
    "creationDate",
    "currencyCode",
    "customer",
    "hasClaims",
    "initialTotalAmount",
    "initialTotalShippingChargesAmount",
    "isCLogistiqueOrder",
    "lastUpdatedDate",
    "modGesLog",
    "modifiedDate",
    "offer",
    "orderLineList",
    "orderNumber",
    "orderState",
    "parcelList",
    "partnerOrderRef",
    "shippedTotalAmount",
    "shippedTotalShippingCharges",
    "shippingAddress",
    "shippingCode",
    "shippingDateMax",
    "shippingDateMin",
    "siteCommissionPromisedAmount",
    "siteCommissionShippedAmount",
    "siteCommissionValidatedAmount",
    "status",
    "validatedTotalAmount",
    "validatedTotalShippingCharges",
    "validationStatus",
    "visaCegid",
    "voucherList"
})
public class Order {

    // A boxed Boolean field, so it stays null when ArchiveParcelList is absent.
    @XmlElement(name = "ArchiveParcelList")
    protected Boolean archiveParcelList;
    @XmlElementRef(name = "BillingAddress", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Address> billingAddress;
    @XmlElementRef(name = "Corporation", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Corporation> corporation;
    // Plain XmlElement without a wrapper: a null value leaves CreationDate out, and there is no
    // way to send it as nil.
    @XmlElement(name = "CreationDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElementRef(name = "CurrencyCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> currencyCode;
    @XmlElementRef(name = "Customer", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Customer> customer;
    @XmlElement(name = "HasClaims")
    protected Boolean hasClaims;
    // Amounts are BigDecimal, so their scale is kept exactly as written in the XML; for example
    // 10.50 and 10.5 are not equal under equals().
    @XmlElement(name = "InitialTotalAmount")
    protected BigDecimal initialTotalAmount;
    @XmlElement(name = "InitialTotalShippingChargesAmount")
    protected BigDecimal initialTotalShippingChargesAmount;
    // Primitive boolean: it defaults to false when the element is missing, so an absent flag
    // cannot be told apart from false, and it is always written out.
    @XmlElement(name = "IsCLogistiqueOrder")
    protected boolean isCLogistiqueOrder;
    // Unlike CreationDate, this date is wrapped in a JAXBElement, so a nil value can be told apart
    // from a missing one.
    @XmlElementRef(name = "LastUpdatedDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> lastUpdatedDate;
    @XmlElementRef(name = "ModGesLog", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> modGesLog;
    @XmlElementRef(name = "ModifiedDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> modifiedDate;
    @XmlElementRef(name = "Offer", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OfferOrder> offer;
    @XmlElementRef(name = "OrderLineList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOrderLine> orderLineList;
    @XmlElementRef(name = "OrderNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> orderNumber;
    // OrderState and Status are separate fields of different types and are not kept in step by
    // this class.
    @XmlElementRef(name = "OrderState", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderStateEnum> orderState;
    @XmlElementRef(name = "ParcelList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfParcel> parcelList;
    @XmlElementRef(name = "PartnerOrderRef", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> partnerOrderRef;
    @XmlElement(name = "ShippedTotalAmount")
    protected BigDecimal shippedTotalAmount;
    @XmlElement(name = "ShippedTotalShippingCharges")
    protected BigDecimal shippedTotalShippingCharges;
    @XmlElementRef(name = "ShippingAddress", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Address> shippingAddress;
    @XmlElementRef(name = "ShippingCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> shippingCode;
    @XmlElementRef(name = "ShippingDateMax", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> shippingDateMax;
    @XmlElementRef(name = "ShippingDateMin", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> shippingDateMin;
    @XmlElement(name = "SiteCommissionPromisedAmount")
    protected BigDecimal siteCommissionPromisedAmount;
    @XmlElement(name = "SiteCommissionShippedAmount")
    protected BigDecimal siteCommissionShippedAmount;
    @XmlElement(name = "SiteCommissionValidatedAmount")
    protected BigDecimal siteCommissionValidatedAmount;
    // Mapped as xsd:string; an enum value the binding does not know leaves this field null instead
    // of failing.
    @XmlElement(name = "Status")
    @XmlSchemaType(name = "string")
    protected OrderStatusType status;
    @XmlElement(name = "ValidatedTotalAmount")
    protected BigDecimal validatedTotalAmount;
    @XmlElement(name = "ValidatedTotalShippingCharges")
    protected BigDecimal validatedTotalShippingCharges;
    // Mapped as xsd:string like Status; when the element is absent, the field stays null.
    @XmlElement(name = "ValidationStatus")
    @XmlSchemaType(name = "string")
    protected ValidationStatusType validationStatus;
    // The integer is wrapped so a nil value can be kept apart from an absent one; the wrapped
    // value itself can also be null.
    @XmlElementRef(name = "VisaCegid", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> visaCegid;
    @XmlElementRef(name = "VoucherList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfVoucher> voucherList;

    /**
     * Gets the value of the archiveParcelList property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isArchiveParcelList() {
        // Can return null, so unboxing it straight into a boolean would throw a
        // NullPointerException.
        return archiveParcelList;
    }

    /**
     * Sets the value of the archiveParcelList property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setArchiveParcelList(Boolean value) {
        this.archiveParcelList = value;
    }

    /**
     * Gets the value of the billingAddress property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Address }{@code >}
     *     
     */
    public JAXBElement<Address> getBillingAddress() {
        return billingAddress;
    }

    /**
     * Sets the value of the billingAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Address }{@code >}
     *     
     */
    public void setBillingAddress(JAXBElement<Address> value) {
        this.billingAddress = ((JAXBElement<Address> ) value);
    }

    /**
     * Gets the value of the corporation property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Corporation }{@code >}
     *     
     */
    public JAXBElement<Corporation> getCorporation() {
        return corporation;
    }

    /**
     * Sets the value of the corporation property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Corporation }{@code >}
     *     
     */
    public void setCorporation(JAXBElement<Corporation> value) {
        this.corporation = ((JAXBElement<Corporation> ) value);
    }

    /**
     * Gets the value of the creationDate property.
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
     * Sets the value of the creationDate property.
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
     * Gets the value of the currencyCode property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Sets the value of the currencyCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setCurrencyCode(JAXBElement<String> value) {
        this.currencyCode = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the customer property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Customer }{@code >}
     *     
     */
    public JAXBElement<Customer> getCustomer() {
        return customer;
    }

    /**
     * Sets the value of the customer property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Customer }{@code >}
     *     
     */
    public void setCustomer(JAXBElement<Customer> value) {
        this.customer = ((JAXBElement<Customer> ) value);
    }

    /**
     * Gets the value of the hasClaims property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isHasClaims() {
        // Null means HasClaims was not present; treat that case on purpose instead of unboxing.
        return hasClaims;
    }

    /**
     * Sets the value of the hasClaims property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setHasClaims(Boolean value) {
        this.hasClaims = value;
    }

    /**
     * Gets the value of the initialTotalAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getInitialTotalAmount() {
        // No rounding or currency is applied here; currencyCode is a separate field and is not
        // checked against this amount.
        return initialTotalAmount;
    }

    /**
     * Sets the value of the initialTotalAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setInitialTotalAmount(BigDecimal value) {
        this.initialTotalAmount = value;
    }

    /**
     * Gets the value of the initialTotalShippingChargesAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getInitialTotalShippingChargesAmount() {
        return initialTotalShippingChargesAmount;
    }

    /**
     * Sets the value of the initialTotalShippingChargesAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setInitialTotalShippingChargesAmount(BigDecimal value) {
        this.initialTotalShippingChargesAmount = value;
    }

    /**
     * Gets the value of the isCLogistiqueOrder property.
     * 
     */
    public boolean isIsCLogistiqueOrder() {
        // The getter is named isIs because the property itself starts with "is"; renaming it
        // changes the bean property that tools see.
        return isCLogistiqueOrder;
    }

    /**
     * Sets the value of the isCLogistiqueOrder property.
     * 
     */
    public void setIsCLogistiqueOrder(boolean value) {
        // The primitive setter cannot clear the value; after this the element is always written
        // with true or false.
        this.isCLogistiqueOrder = value;
    }

    /**
     * Gets the value of the lastUpdatedDate property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    /**
     * Sets the value of the lastUpdatedDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setLastUpdatedDate(JAXBElement<XMLGregorianCalendar> value) {
        this.lastUpdatedDate = ((JAXBElement<XMLGregorianCalendar> ) value);
    }

    /**
     * Gets the value of the modGesLog property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getModGesLog() {
        return modGesLog;
    }

    /**
     * Sets the value of the modGesLog property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setModGesLog(JAXBElement<String> value) {
        this.modGesLog = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the modifiedDate property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Sets the value of the modifiedDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setModifiedDate(JAXBElement<XMLGregorianCalendar> value) {
        this.modifiedDate = ((JAXBElement<XMLGregorianCalendar> ) value);
    }

    /**
     * Gets the value of the offer property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OfferOrder }{@code >}
     *     
     */
    public JAXBElement<OfferOrder> getOffer() {
        return offer;
    }

    /**
     * Sets the value of the offer property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OfferOrder }{@code >}
     *     
     */
    public void setOffer(JAXBElement<OfferOrder> value) {
        this.offer = ((JAXBElement<OfferOrder> ) value);
    }

    /**
     * Gets the value of the orderLineList property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderLine }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOrderLine> getOrderLineList() {
        return orderLineList;
    }

    /**
     * Sets the value of the orderLineList property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderLine }{@code >}
     *     
     */
    public void setOrderLineList(JAXBElement<ArrayOfOrderLine> value) {
        this.orderLineList = ((JAXBElement<ArrayOfOrderLine> ) value);
    }

    /**
     * Gets the value of the orderNumber property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getOrderNumber() {
        return orderNumber;
    }

    /**
     * Sets the value of the orderNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setOrderNumber(JAXBElement<String> value) {
        this.orderNumber = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the orderState property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OrderStateEnum }{@code >}
     *     
     */
    public JAXBElement<OrderStateEnum> getOrderState() {
        return orderState;
    }

    /**
     * Sets the value of the orderState property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OrderStateEnum }{@code >}
     *     
     */
    public void setOrderState(JAXBElement<OrderStateEnum> value) {
        this.orderState = ((JAXBElement<OrderStateEnum> ) value);
    }

    /**
     * Gets the value of the parcelList property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfParcel }{@code >}
     *     
     */
    public JAXBElement<ArrayOfParcel> getParcelList() {
        return parcelList;
    }

    /**
     * Sets the value of the parcelList property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfParcel }{@code >}
     *     
     */
    public void setParcelList(JAXBElement<ArrayOfParcel> value) {
        this.parcelList = ((JAXBElement<ArrayOfParcel> ) value);
    }

    /**
     * Gets the value of the partnerOrderRef property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPartnerOrderRef() {
        return partnerOrderRef;
    }

    /**
     * Sets the value of the partnerOrderRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPartnerOrderRef(JAXBElement<String> value) {
        this.partnerOrderRef = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the shippedTotalAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getShippedTotalAmount() {
        return shippedTotalAmount;
    }

    /**
     * Sets the value of the shippedTotalAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setShippedTotalAmount(BigDecimal value) {
        this.shippedTotalAmount = value;
    }

    /**
     * Gets the value of the shippedTotalShippingCharges property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getShippedTotalShippingCharges() {
        return shippedTotalShippingCharges;
    }

    /**
     * Sets the value of the shippedTotalShippingCharges property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setShippedTotalShippingCharges(BigDecimal value) {
        this.shippedTotalShippingCharges = value;
    }

    /**
     * Gets the value of the shippingAddress property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Address }{@code >}
     *     
     */
    public JAXBElement<Address> getShippingAddress() {
        return shippingAddress;
    }

    /**
     * Sets the value of the shippingAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Address }{@code >}
     *     
     */
    public void setShippingAddress(JAXBElement<Address> value) {
        this.shippingAddress = ((JAXBElement<Address> ) value);
    }

    /**
     * Gets the value of the shippingCode property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getShippingCode() {
        return shippingCode;
    }

    /**
     * Sets the value of the shippingCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setShippingCode(JAXBElement<String> value) {
        this.shippingCode = ((JAXBElement<String> ) value);
    }

    /**
     * Gets the value of the shippingDateMax property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getShippingDateMax() {
        // ShippingDateMax and ShippingDateMin are stored separately; nothing here checks that Min
        // is not later than Max.
        return shippingDateMax;
    }

    /**
     * Sets the value of the shippingDateMax property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setShippingDateMax(JAXBElement<XMLGregorianCalendar> value) {
        this.shippingDateMax = ((JAXBElement<XMLGregorianCalendar> ) value);
    }

    /**
     * Gets the value of the shippingDateMin property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getShippingDateMin() {
        return shippingDateMin;
    }

    /**
     * Sets the value of the shippingDateMin property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setShippingDateMin(JAXBElement<XMLGregorianCalendar> value) {
        this.shippingDateMin = ((JAXBElement<XMLGregorianCalendar> ) value);
    }

    /**
     * Gets the value of the siteCommissionPromisedAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getSiteCommissionPromisedAmount() {
        // The three commission amounts are independent fields, and none of them is worked out from
        // the totals here.
        return siteCommissionPromisedAmount;
    }

    /**
     * Sets the value of the siteCommissionPromisedAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setSiteCommissionPromisedAmount(BigDecimal value) {
        this.siteCommissionPromisedAmount = value;
    }

    /**
     * Gets the value of the siteCommissionShippedAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getSiteCommissionShippedAmount() {
        return siteCommissionShippedAmount;
    }

    /**
     * Sets the value of the siteCommissionShippedAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setSiteCommissionShippedAmount(BigDecimal value) {
        this.siteCommissionShippedAmount = value;
    }

    /**
     * Gets the value of the siteCommissionValidatedAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getSiteCommissionValidatedAmount() {
        return siteCommissionValidatedAmount;
    }

    /**
     * Sets the value of the siteCommissionValidatedAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setSiteCommissionValidatedAmount(BigDecimal value) {
        this.siteCommissionValidatedAmount = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link OrderStatusType }
     *     
     */
    public OrderStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrderStatusType }
     *     
     */
    public void setStatus(OrderStatusType value) {
        this.status = value;
    }

    /**
     * Gets the value of the validatedTotalAmount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getValidatedTotalAmount() {
        return validatedTotalAmount;
    }

    /**
     * Sets the value of the validatedTotalAmount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setValidatedTotalAmount(BigDecimal value) {
        this.validatedTotalAmount = value;
    }

    /**
     * Gets the value of the validatedTotalShippingCharges property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getValidatedTotalShippingCharges() {
        return validatedTotalShippingCharges;
    }

    /**
     * Sets the value of the validatedTotalShippingCharges property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setValidatedTotalShippingCharges(BigDecimal value) {
        this.validatedTotalShippingCharges = value;
    }

    /**
     * Gets the value of the validationStatus property.
     * 
     * @return
     *     possible object is
     *     {@link ValidationStatusType }
     *     
     */
    public ValidationStatusType getValidationStatus() {
        return validationStatus;
    }

    /**
     * Sets the value of the validationStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link ValidationStatusType }
     *     
     */
    public void setValidationStatus(ValidationStatusType value) {
        this.validationStatus = value;
    }

    /**
     * Gets the value of the visaCegid property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public JAXBElement<Integer> getVisaCegid() {
        return visaCegid;
    }

    /**
     * Sets the value of the visaCegid property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public void setVisaCegid(JAXBElement<Integer> value) {
        // The cast has no effect at runtime; the wrapper, including its nil flag, is stored as
        // given.
        this.visaCegid = ((JAXBElement<Integer> ) value);
    }

    /**
     * Gets the value of the voucherList property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfVoucher }{@code >}
     *     
     */
    public JAXBElement<ArrayOfVoucher> getVoucherList() {
        return voucherList;
    }

    /**
     * Sets the value of the voucherList property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfVoucher }{@code >}
     *     
     */
    public void setVoucherList(JAXBElement<ArrayOfVoucher> value) {
        this.voucherList = ((JAXBElement<ArrayOfVoucher> ) value);
    }

}

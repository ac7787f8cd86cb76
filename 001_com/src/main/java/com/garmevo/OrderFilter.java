package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Classe Java pour OrderFilter complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="OrderFilter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="BeginCreationDate" type="{http://schemas.microsoft.com/2003/10/Serialization/}dateTime" minOccurs="0"/>
 *         &lt;element name="BeginModificationDate" type="{http://schemas.microsoft.com/2003/10/Serialization/}dateTime" minOccurs="0"/>
 *         &lt;element name="CorporationCode" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="EndCreationDate" type="{http://schemas.microsoft.com/2003/10/Serialization/}dateTime" minOccurs="0"/>
 *         &lt;element name="EndModificationDate" type="{http://schemas.microsoft.com/2003/10/Serialization/}dateTime" minOccurs="0"/>
 *         &lt;element name="FetchOrderLines" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="FetchParcels" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="IncludeExternalFbcSiteId" type="{http://schemas.microsoft.com/2003/10/Serialization/}boolean" minOccurs="0"/>
 *         &lt;element name="OrderReferenceList" type="{http://www.garmevo.com}ArrayOfstring" minOccurs="0"/>
 *         &lt;element name="OrderType" type="{http://www.garmevo.com}OrderType" minOccurs="0"/>
 *         &lt;element name="PartnerOrderRef" type="{http://schemas.microsoft.com/2003/10/Serialization/}string" minOccurs="0"/>
 *         &lt;element name="States" type="{http://www.garmevo.com}ArrayOfOrderState" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderFilter", propOrder = {
    "beginCreationDate",
    "beginModificationDate",
    "corporationCode",
    "endCreationDate",
    "endModificationDate",
    "fetchOrderLines",
    "fetchParcels",
    "includeExternalFbcSiteId",
    "orderReferenceList",
    "orderType",
    "partnerOrderRef",
    "states"
})
public class OrderFilter {

    // Optional and nillable filter fields are wrapped in JAXBElement so that omission, explicit
    // nil and a value can each be expressed. Every @XmlElementRef name and namespace here must
    // have a matching factory declaration, or the type fails to bind.
    @XmlElementRef(name = "BeginCreationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> beginCreationDate;
    @XmlElementRef(name = "BeginModificationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> beginModificationDate;
    @XmlElementRef(name = "CorporationCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> corporationCode;
    @XmlElementRef(name = "EndCreationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> endCreationDate;
    @XmlElementRef(name = "EndModificationDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> endModificationDate;
    // The three Boolean flags are plain elements, so a null simply omits them. They cannot be sent
    // as nil.
    @XmlElement(name = "FetchOrderLines")
    protected Boolean fetchOrderLines;
    @XmlElement(name = "FetchParcels")
    protected Boolean fetchParcels;
    @XmlElement(name = "IncludeExternalFbcSiteId")
    protected Boolean includeExternalFbcSiteId;
    @XmlElementRef(name = "OrderReferenceList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> orderReferenceList;
    @XmlElementRef(name = "OrderType", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<OrderTypeEnum> orderType;
    @XmlElementRef(name = "PartnerOrderRef", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> partnerOrderRef;
    // The propOrder list above fixes the order in which these elements are written. Adding or
    // renaming a field without updating propOrder makes JAXB reject the class when the context is
    // created.
    @XmlElementRef(name = "States", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfOrderStateEnum> states;

    /**
     * Obtient la valeur de la propriété beginCreationDate.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getBeginCreationDate() {
        // Null means the filter sends no lower creation-date bound.
        return beginCreationDate;
    }

    /**
     * Définit la valeur de la propriété beginCreationDate.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setBeginCreationDate(JAXBElement<XMLGregorianCalendar> value) {
        // The wrapped calendar is written in XML dateTime form, so its timezone fields carry
        // through as set.
        this.beginCreationDate = value;
    }

    /**
     * Obtient la valeur de la propriété beginModificationDate.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getBeginModificationDate() {
        return beginModificationDate;
    }

    /**
     * Définit la valeur de la propriété beginModificationDate.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setBeginModificationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.beginModificationDate = value;
    }

    /**
     * Obtient la valeur de la propriété corporationCode.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getCorporationCode() {
        return corporationCode;
    }

    /**
     * Définit la valeur de la propriété corporationCode.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setCorporationCode(JAXBElement<String> value) {
        this.corporationCode = value;
    }

    /**
     * Obtient la valeur de la propriété endCreationDate.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getEndCreationDate() {
        // Pairs with beginCreationDate. Nothing in this class checks that begin precedes end.
        return endCreationDate;
    }

    /**
     * Définit la valeur de la propriété endCreationDate.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setEndCreationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.endCreationDate = value;
    }

    /**
     * Obtient la valeur de la propriété endModificationDate.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getEndModificationDate() {
        // Nothing here checks the order against beginModificationDate either.
        return endModificationDate;
    }

    /**
     * Définit la valeur de la propriété endModificationDate.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setEndModificationDate(JAXBElement<XMLGregorianCalendar> value) {
        this.endModificationDate = value;
    }

    /**
     * Obtient la valeur de la propriété fetchOrderLines.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isFetchOrderLines() {
        // Getters for Boolean wrapper fields use the is prefix but return Boolean, so the result
        // may be null and auto-unboxing it throws NullPointerException.
        return fetchOrderLines;
    }

    /**
     * Définit la valeur de la propriété fetchOrderLines.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFetchOrderLines(Boolean value) {
        // Null leaves the element out, so the service default applies rather than false.
        this.fetchOrderLines = value;
    }

    /**
     * Obtient la valeur de la propriété fetchParcels.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isFetchParcels() {
        return fetchParcels;
    }

    /**
     * Définit la valeur de la propriété fetchParcels.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFetchParcels(Boolean value) {
        this.fetchParcels = value;
    }

    /**
     * Obtient la valeur de la propriété includeExternalFbcSiteId.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIncludeExternalFbcSiteId() {
        return includeExternalFbcSiteId;
    }

    /**
     * Définit la valeur de la propriété includeExternalFbcSiteId.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIncludeExternalFbcSiteId(Boolean value) {
        this.includeExternalFbcSiteId = value;
    }

    /**
     * Obtient la valeur de la propriété orderReferenceList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public JAXBElement<ArrayOfstring> getOrderReferenceList() {
        // The reference list is itself a wrapper type; an empty list and an omitted element are
        // different requests.
        return orderReferenceList;
    }

    /**
     * Définit la valeur de la propriété orderReferenceList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public void setOrderReferenceList(JAXBElement<ArrayOfstring> value) {
        this.orderReferenceList = value;
    }

    /**
     * Obtient la valeur de la propriété orderType.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link OrderTypeEnum }{@code >}
     *     
     */
    public JAXBElement<OrderTypeEnum> getOrderType() {
        // The field is typed OrderTypeEnum while the schema names OrderType; the binding goes by
        // the enum class.
        return orderType;
    }

    /**
     * Définit la valeur de la propriété orderType.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link OrderTypeEnum }{@code >}
     *     
     */
    public void setOrderType(JAXBElement<OrderTypeEnum> value) {
        this.orderType = value;
    }

    /**
     * Obtient la valeur de la propriété partnerOrderRef.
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
     * Définit la valeur de la propriété partnerOrderRef.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPartnerOrderRef(JAXBElement<String> value) {
        this.partnerOrderRef = value;
    }

    /**
     * Obtient la valeur de la propriété states.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderStateEnum }{@code >}
     *     
     */
    public JAXBElement<ArrayOfOrderStateEnum> getStates() {
        // ArrayOfOrderStateEnum holds the state values; null omits the States element from the
        // filter.
        return states;
    }

    /**
     * Définit la valeur de la propriété states.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfOrderStateEnum }{@code >}
     *     
     */
    public void setStates(JAXBElement<ArrayOfOrderStateEnum> value) {
        this.states = value;
    }

}

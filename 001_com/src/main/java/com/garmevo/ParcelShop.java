package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ParcelShop complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParcelShop", propOrder = {
    "addressComplement",
    "city",
    "closingDate",
    "exceptionalClosingDate1",
    "exceptionalClosingDate2",
    "exceptionalClosingDate3",
    "exceptionalClosingDate4",
    "exceptionalClosingDate5",
    "fridayAfternoonClosingHour",
    "fridayAfternoonOpeningHour",
    "fridayMorningClosingHour",
    "fridayMorningOpeningHour",
    "isStoreShipmentActive",
    "isTakeAwayDeliveryActive",
    "latitude",
    "locality",
    "longitude",
    "mondayAfternoonClosingHour",
    "mondayAfternoonOpeningHour",
    "mondayMorningClosingHour",
    "mondayMorningOpeningHour",
    "name",
    "openingDate",
    "phoneNumber",
    "reference",
    "saturdayAfternoonClosingHour",
    "saturdayAfternoonOpeningHour",
    "saturdayMorningClosingHour",
    "saturdayMorningOpeningHour",
    "streetAndStreetNumber",
    "sundayAfternoonClosingHour",
    "sundayAfternoonOpeningHour",
    "sundayMorningClosingHour",
    "sundayMorningOpeningHour",
    "temporaryClosingEndDate",
    "temporaryClosingStartDate",
    "thursdayAfternoonClosingHour",
    "thursdayAfternoonOpeningHour",
    "thursdayMorningClosingHour",
    "thursdayMorningOpeningHour",
    "tuesdayAfternoonClosingHour",
    "tuesdayAfternoonOpeningHour",
    "tuesdayMorningClosingHour",
    "tuesdayMorningOpeningHour",
    "wednesdayAfternoonClosingHour",
    "wednesdayAfternoonOpeningHour",
    "wednesdayMorningClosingHour",
    "wednesdayMorningOpeningHour",
    "zipCode"
})
public class ParcelShop {

    // Every element is read and written through the fields themselves, since access is FIELD, so
    // the accessors below play no part in binding. A wrapper that is null means the element is
    // left out entirely. A wrapper holding a nil value stands for an element that is present but
    // empty or nil, and the two cases must be kept apart when building requests.
    @XmlElementRef(name = "AddressComplement", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> addressComplement;
    // Uses the same wrapper rule as the other string elements. Set null to omit the element, or
    // pass a wrapper to send it, even with a nil value.
    @XmlElementRef(name = "City", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> city;
    // Dates arrive as XMLGregorianCalendar, so whatever offset or time part the sender supplied is
    // kept as given. Nothing in this class normalises it.
    @XmlElementRef(name = "ClosingDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> closingDate;
    // The five exceptional closing dates are separate numbered elements rather than a list.
    // Callers must fill them slot by slot, and any slot may be absent independently of the others.
    @XmlElementRef(name = "ExceptionalClosingDate1", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> exceptionalClosingDate1;
    @XmlElementRef(name = "ExceptionalClosingDate2", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> exceptionalClosingDate2;
    @XmlElementRef(name = "ExceptionalClosingDate3", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> exceptionalClosingDate3;
    @XmlElementRef(name = "ExceptionalClosingDate4", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> exceptionalClosingDate4;
    @XmlElementRef(name = "ExceptionalClosingDate5", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> exceptionalClosingDate5;
    // The opening and closing hours are plain strings inside the wrapper, and this class does no
    // parsing or checking of their format. An absent wrapper and a nil value can mean different
    // things to the receiver, so preserve whichever one was received.
    @XmlElementRef(name = "FridayAfternoonClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fridayAfternoonClosingHour;
    @XmlElementRef(name = "FridayAfternoonOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fridayAfternoonOpeningHour;
    @XmlElementRef(name = "FridayMorningClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fridayMorningClosingHour;
    @XmlElementRef(name = "FridayMorningOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fridayMorningOpeningHour;
    // Unlike the other members, this is a bare Boolean with no wrapper. Null simply means the
    // element is omitted, and there is no separate nil state to represent.
    @XmlElement(name = "IsStoreShipmentActive")
    protected Boolean isStoreShipmentActive;
    // Uses the same bare Boolean rule as isStoreShipmentActive. Null means the element is omitted,
    // and there is no nil state.
    @XmlElement(name = "IsTakeAwayDeliveryActive")
    protected Boolean isTakeAwayDeliveryActive;
    // Latitude and longitude are separate optional wrappers. One may be present without the other,
    // so callers that need a position should check both.
    @XmlElementRef(name = "Latitude", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Double> latitude;
    @XmlElementRef(name = "Locality", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> locality;
    @XmlElementRef(name = "Longitude", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Double> longitude;
    @XmlElementRef(name = "MondayAfternoonClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mondayAfternoonClosingHour;
    @XmlElementRef(name = "MondayAfternoonOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mondayAfternoonOpeningHour;
    @XmlElementRef(name = "MondayMorningClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mondayMorningClosingHour;
    @XmlElementRef(name = "MondayMorningOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> mondayMorningOpeningHour;
    // The element is optional even though the class gives no other identifying field, so name can
    // legitimately be null.
    @XmlElementRef(name = "Name", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;
    @XmlElementRef(name = "OpeningDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> openingDate;
    @XmlElementRef(name = "PhoneNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> phoneNumber;
    // Reference is optional in the binding, so nothing here guarantees a shop carries one.
    @XmlElementRef(name = "Reference", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> reference;
    @XmlElementRef(name = "SaturdayAfternoonClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> saturdayAfternoonClosingHour;
    @XmlElementRef(name = "SaturdayAfternoonOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> saturdayAfternoonOpeningHour;
    @XmlElementRef(name = "SaturdayMorningClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> saturdayMorningClosingHour;
    @XmlElementRef(name = "SaturdayMorningOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> saturdayMorningOpeningHour;
    @XmlElementRef(name = "StreetAndStreetNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> streetAndStreetNumber;
    @XmlElementRef(name = "SundayAfternoonClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sundayAfternoonClosingHour;
    @XmlElementRef(name = "SundayAfternoonOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sundayAfternoonOpeningHour;
    @XmlElementRef(name = "SundayMorningClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sundayMorningClosingHour;
    @XmlElementRef(name = "SundayMorningOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> sundayMorningOpeningHour;
    // The temporary closing start and end dates are independent optional elements. This class does
    // not check that both are set or that the start comes before the end.
    @XmlElementRef(name = "TemporaryClosingEndDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> temporaryClosingEndDate;
    @XmlElementRef(name = "TemporaryClosingStartDate", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> temporaryClosingStartDate;
    @XmlElementRef(name = "ThursdayAfternoonClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> thursdayAfternoonClosingHour;
    @XmlElementRef(name = "ThursdayAfternoonOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> thursdayAfternoonOpeningHour;
    @XmlElementRef(name = "ThursdayMorningClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> thursdayMorningClosingHour;
    @XmlElementRef(name = "ThursdayMorningOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> thursdayMorningOpeningHour;
    @XmlElementRef(name = "TuesdayAfternoonClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tuesdayAfternoonClosingHour;
    @XmlElementRef(name = "TuesdayAfternoonOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tuesdayAfternoonOpeningHour;
    @XmlElementRef(name = "TuesdayMorningClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tuesdayMorningClosingHour;
    @XmlElementRef(name = "TuesdayMorningOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tuesdayMorningOpeningHour;
    @XmlElementRef(name = "WednesdayAfternoonClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> wednesdayAfternoonClosingHour;
    @XmlElementRef(name = "WednesdayAfternoonOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> wednesdayAfternoonOpeningHour;
    @XmlElementRef(name = "WednesdayMorningClosingHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> wednesdayMorningClosingHour;
    @XmlElementRef(name = "WednesdayMorningOpeningHour", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> wednesdayMorningOpeningHour;
    // This is the last element in propOrder, so it is written after every other member when the
    // object is marshalled.
    @XmlElementRef(name = "ZipCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> zipCode;

    /**
     * Gets the value of the addressComplement property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getAddressComplement() {
        // Returns the stored wrapper itself, so changes made through it show up in this object.
        // Returns null when the element was absent.
        return addressComplement;
    }

    /**
     * Sets the value of the addressComplement property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setAddressComplement(JAXBElement<String> value) {
        // Stores the reference as given, without copying it. Passing null drops the element from
        // the marshalled output.
        this.addressComplement = value;
    }

    /**
     * Gets the value of the city property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getCity() {
        return city;
    }

    /**
     * Sets the value of the city property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setCity(JAXBElement<String> value) {
        this.city = value;
    }

    /**
     * Gets the value of the closingDate property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getClosingDate() {
        // Returns the stored wrapper, or null when no closing date element was present.
        return closingDate;
    }

    /**
     * Sets the value of the closingDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setClosingDate(JAXBElement<XMLGregorianCalendar> value) {
        // Stores the wrapper as is. Null omits the element, while a wrapper holding a nil value
        // still writes it.
        this.closingDate = value;
    }

    /**
     * Gets the value of the exceptionalClosingDate1 property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getExceptionalClosingDate1() {
        // Returns the first of the five independent slots. It may be null even when later slots
        // are set.
        return exceptionalClosingDate1;
    }

    /**
     * Sets the value of the exceptionalClosingDate1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setExceptionalClosingDate1(JAXBElement<XMLGregorianCalendar> value) {
        // Stores the reference directly. Filling or clearing this slot leaves the other four slots
        // unchanged.
        this.exceptionalClosingDate1 = value;
    }

    /**
     * Gets the value of the exceptionalClosingDate2 property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getExceptionalClosingDate2() {
        return exceptionalClosingDate2;
    }

    /**
     * Sets the value of the exceptionalClosingDate2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setExceptionalClosingDate2(JAXBElement<XMLGregorianCalendar> value) {
        this.exceptionalClosingDate2 = value;
    }

    /**
     * Gets the value of the exceptionalClosingDate3 property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getExceptionalClosingDate3() {
        return exceptionalClosingDate3;
    }

    /**
     * Sets the value of the exceptionalClosingDate3 property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setExceptionalClosingDate3(JAXBElement<XMLGregorianCalendar> value) {
        this.exceptionalClosingDate3 = value;
    }

    /**
     * Gets the value of the exceptionalClosingDate4 property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getExceptionalClosingDate4() {
        return exceptionalClosingDate4;
    }

    /**
     * Sets the value of the exceptionalClosingDate4 property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setExceptionalClosingDate4(JAXBElement<XMLGregorianCalendar> value) {
        this.exceptionalClosingDate4 = value;
    }

    /**
     * Gets the value of the exceptionalClosingDate5 property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getExceptionalClosingDate5() {
        // Returns the fifth slot, which is null when that element was absent.
        return exceptionalClosingDate5;
    }

    /**
     * Sets the value of the exceptionalClosingDate5 property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setExceptionalClosingDate5(JAXBElement<XMLGregorianCalendar> value) {
        // Stores the reference directly. No check is made against the other four slots for
        // duplicate dates.
        this.exceptionalClosingDate5 = value;
    }

    /**
     * Gets the value of the fridayAfternoonClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getFridayAfternoonClosingHour() {
        return fridayAfternoonClosingHour;
    }

    /**
     * Sets the value of the fridayAfternoonClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setFridayAfternoonClosingHour(JAXBElement<String> value) {
        this.fridayAfternoonClosingHour = value;
    }

    /**
     * Gets the value of the fridayAfternoonOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getFridayAfternoonOpeningHour() {
        return fridayAfternoonOpeningHour;
    }

    /**
     * Sets the value of the fridayAfternoonOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setFridayAfternoonOpeningHour(JAXBElement<String> value) {
        this.fridayAfternoonOpeningHour = value;
    }

    /**
     * Gets the value of the fridayMorningClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getFridayMorningClosingHour() {
        return fridayMorningClosingHour;
    }

    /**
     * Sets the value of the fridayMorningClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setFridayMorningClosingHour(JAXBElement<String> value) {
        this.fridayMorningClosingHour = value;
    }

    /**
     * Gets the value of the fridayMorningOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getFridayMorningOpeningHour() {
        return fridayMorningOpeningHour;
    }

    /**
     * Sets the value of the fridayMorningOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setFridayMorningOpeningHour(JAXBElement<String> value) {
        this.fridayMorningOpeningHour = value;
    }

    /**
     * Gets the value of the isStoreShipmentActive property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsStoreShipmentActive() {
        // The getter uses the "is" prefix on a Boolean wrapper type. It returns null when the
        // element was absent, so unboxing it directly can throw a NullPointerException.
        return isStoreShipmentActive;
    }

    /**
     * Sets the value of the isStoreShipmentActive property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsStoreShipmentActive(Boolean value) {
        // Null omits the element on output. There is no way to send an explicit nil for this
        // member.
        this.isStoreShipmentActive = value;
    }

    /**
     * Gets the value of the isTakeAwayDeliveryActive property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsTakeAwayDeliveryActive() {
        // Returns null when the element was absent, so check for null before unboxing.
        return isTakeAwayDeliveryActive;
    }

    /**
     * Sets the value of the isTakeAwayDeliveryActive property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsTakeAwayDeliveryActive(Boolean value) {
        // Null omits the element on output.
        this.isTakeAwayDeliveryActive = value;
    }

    /**
     * Gets the value of the latitude property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public JAXBElement<Double> getLatitude() {
        // Returns the wrapper or null. The wrapped Double may itself be null when the element was
        // sent as nil.
        return latitude;
    }

    /**
     * Sets the value of the latitude property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public void setLatitude(JAXBElement<Double> value) {
        // Stores the reference directly. No range check is applied to the coordinate.
        this.latitude = value;
    }

    /**
     * Gets the value of the locality property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getLocality() {
        return locality;
    }

    /**
     * Sets the value of the locality property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setLocality(JAXBElement<String> value) {
        this.locality = value;
    }

    /**
     * Gets the value of the longitude property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public JAXBElement<Double> getLongitude() {
        // Returns the wrapper or null. The wrapped Double may itself be null when the element was
        // nil.
        return longitude;
    }

    /**
     * Sets the value of the longitude property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Double }{@code >}
     *     
     */
    public void setLongitude(JAXBElement<Double> value) {
        // Stores the reference directly. No range check is applied to the coordinate.
        this.longitude = value;
    }

    /**
     * Gets the value of the mondayAfternoonClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getMondayAfternoonClosingHour() {
        return mondayAfternoonClosingHour;
    }

    /**
     * Sets the value of the mondayAfternoonClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setMondayAfternoonClosingHour(JAXBElement<String> value) {
        this.mondayAfternoonClosingHour = value;
    }

    /**
     * Gets the value of the mondayAfternoonOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getMondayAfternoonOpeningHour() {
        return mondayAfternoonOpeningHour;
    }

    /**
     * Sets the value of the mondayAfternoonOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setMondayAfternoonOpeningHour(JAXBElement<String> value) {
        this.mondayAfternoonOpeningHour = value;
    }

    /**
     * Gets the value of the mondayMorningClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getMondayMorningClosingHour() {
        return mondayMorningClosingHour;
    }

    /**
     * Sets the value of the mondayMorningClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setMondayMorningClosingHour(JAXBElement<String> value) {
        this.mondayMorningClosingHour = value;
    }

    /**
     * Gets the value of the mondayMorningOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getMondayMorningOpeningHour() {
        return mondayMorningOpeningHour;
    }

    /**
     * Sets the value of the mondayMorningOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setMondayMorningOpeningHour(JAXBElement<String> value) {
        this.mondayMorningOpeningHour = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getName() {
        // Returns the wrapper or null. The string inside may also be null when the element was
        // nil.
        return name;
    }

    /**
     * Sets the value of the name property.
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
     * Gets the value of the openingDate property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getOpeningDate() {
        // Returns the stored wrapper, or null when no opening date element was present.
        return openingDate;
    }

    /**
     * Sets the value of the openingDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setOpeningDate(JAXBElement<XMLGregorianCalendar> value) {
        // Stores the reference directly. The date is not checked against the closing date.
        this.openingDate = value;
    }

    /**
     * Gets the value of the phoneNumber property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Sets the value of the phoneNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPhoneNumber(JAXBElement<String> value) {
        this.phoneNumber = value;
    }

    /**
     * Gets the value of the reference property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getReference() {
        return reference;
    }

    /**
     * Sets the value of the reference property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setReference(JAXBElement<String> value) {
        this.reference = value;
    }

    /**
     * Gets the value of the saturdayAfternoonClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSaturdayAfternoonClosingHour() {
        return saturdayAfternoonClosingHour;
    }

    /**
     * Sets the value of the saturdayAfternoonClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSaturdayAfternoonClosingHour(JAXBElement<String> value) {
        this.saturdayAfternoonClosingHour = value;
    }

    /**
     * Gets the value of the saturdayAfternoonOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSaturdayAfternoonOpeningHour() {
        return saturdayAfternoonOpeningHour;
    }

    /**
     * Sets the value of the saturdayAfternoonOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSaturdayAfternoonOpeningHour(JAXBElement<String> value) {
        this.saturdayAfternoonOpeningHour = value;
    }

    /**
     * Gets the value of the saturdayMorningClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSaturdayMorningClosingHour() {
        return saturdayMorningClosingHour;
    }

    /**
     * Sets the value of the saturdayMorningClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSaturdayMorningClosingHour(JAXBElement<String> value) {
        this.saturdayMorningClosingHour = value;
    }

    /**
     * Gets the value of the saturdayMorningOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSaturdayMorningOpeningHour() {
        return saturdayMorningOpeningHour;
    }

    /**
     * Sets the value of the saturdayMorningOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSaturdayMorningOpeningHour(JAXBElement<String> value) {
        this.saturdayMorningOpeningHour = value;
    }

    /**
     * Gets the value of the streetAndStreetNumber property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getStreetAndStreetNumber() {
        return streetAndStreetNumber;
    }

    /**
     * Sets the value of the streetAndStreetNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setStreetAndStreetNumber(JAXBElement<String> value) {
        this.streetAndStreetNumber = value;
    }

    /**
     * Gets the value of the sundayAfternoonClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSundayAfternoonClosingHour() {
        return sundayAfternoonClosingHour;
    }

    /**
     * Sets the value of the sundayAfternoonClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSundayAfternoonClosingHour(JAXBElement<String> value) {
        this.sundayAfternoonClosingHour = value;
    }

    /**
     * Gets the value of the sundayAfternoonOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSundayAfternoonOpeningHour() {
        return sundayAfternoonOpeningHour;
    }

    /**
     * Sets the value of the sundayAfternoonOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSundayAfternoonOpeningHour(JAXBElement<String> value) {
        this.sundayAfternoonOpeningHour = value;
    }

    /**
     * Gets the value of the sundayMorningClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSundayMorningClosingHour() {
        return sundayMorningClosingHour;
    }

    /**
     * Sets the value of the sundayMorningClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSundayMorningClosingHour(JAXBElement<String> value) {
        this.sundayMorningClosingHour = value;
    }

    /**
     * Gets the value of the sundayMorningOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSundayMorningOpeningHour() {
        return sundayMorningOpeningHour;
    }

    /**
     * Sets the value of the sundayMorningOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSundayMorningOpeningHour(JAXBElement<String> value) {
        this.sundayMorningOpeningHour = value;
    }

    /**
     * Gets the value of the temporaryClosingEndDate property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getTemporaryClosingEndDate() {
        // Returns the stored wrapper, or null. It may be set even when the start date is not.
        return temporaryClosingEndDate;
    }

    /**
     * Sets the value of the temporaryClosingEndDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setTemporaryClosingEndDate(JAXBElement<XMLGregorianCalendar> value) {
        // Stores the reference directly, with no ordering check against the start date.
        this.temporaryClosingEndDate = value;
    }

    /**
     * Gets the value of the temporaryClosingStartDate property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public JAXBElement<XMLGregorianCalendar> getTemporaryClosingStartDate() {
        // Returns the stored wrapper, or null.
        return temporaryClosingStartDate;
    }

    /**
     * Sets the value of the temporaryClosingStartDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}
     *     
     */
    public void setTemporaryClosingStartDate(JAXBElement<XMLGregorianCalendar> value) {
        // Stores the reference directly, with no ordering check against the end date.
        this.temporaryClosingStartDate = value;
    }

    /**
     * Gets the value of the thursdayAfternoonClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getThursdayAfternoonClosingHour() {
        return thursdayAfternoonClosingHour;
    }

    /**
     * Sets the value of the thursdayAfternoonClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setThursdayAfternoonClosingHour(JAXBElement<String> value) {
        this.thursdayAfternoonClosingHour = value;
    }

    /**
     * Gets the value of the thursdayAfternoonOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getThursdayAfternoonOpeningHour() {
        return thursdayAfternoonOpeningHour;
    }

    /**
     * Sets the value of the thursdayAfternoonOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setThursdayAfternoonOpeningHour(JAXBElement<String> value) {
        this.thursdayAfternoonOpeningHour = value;
    }

    /**
     * Gets the value of the thursdayMorningClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getThursdayMorningClosingHour() {
        return thursdayMorningClosingHour;
    }

    /**
     * Sets the value of the thursdayMorningClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setThursdayMorningClosingHour(JAXBElement<String> value) {
        this.thursdayMorningClosingHour = value;
    }

    /**
     * Gets the value of the thursdayMorningOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getThursdayMorningOpeningHour() {
        return thursdayMorningOpeningHour;
    }

    /**
     * Sets the value of the thursdayMorningOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setThursdayMorningOpeningHour(JAXBElement<String> value) {
        this.thursdayMorningOpeningHour = value;
    }

    /**
     * Gets the value of the tuesdayAfternoonClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTuesdayAfternoonClosingHour() {
        return tuesdayAfternoonClosingHour;
    }

    /**
     * Sets the value of the tuesdayAfternoonClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTuesdayAfternoonClosingHour(JAXBElement<String> value) {
        this.tuesdayAfternoonClosingHour = value;
    }

    /**
     * Gets the value of the tuesdayAfternoonOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTuesdayAfternoonOpeningHour() {
        return tuesdayAfternoonOpeningHour;
    }

    /**
     * Sets the value of the tuesdayAfternoonOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTuesdayAfternoonOpeningHour(JAXBElement<String> value) {
        this.tuesdayAfternoonOpeningHour = value;
    }

    /**
     * Gets the value of the tuesdayMorningClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTuesdayMorningClosingHour() {
        return tuesdayMorningClosingHour;
    }

    /**
     * Sets the value of the tuesdayMorningClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTuesdayMorningClosingHour(JAXBElement<String> value) {
        this.tuesdayMorningClosingHour = value;
    }

    /**
     * Gets the value of the tuesdayMorningOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTuesdayMorningOpeningHour() {
        return tuesdayMorningOpeningHour;
    }

    /**
     * Sets the value of the tuesdayMorningOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTuesdayMorningOpeningHour(JAXBElement<String> value) {
        this.tuesdayMorningOpeningHour = value;
    }

    /**
     * Gets the value of the wednesdayAfternoonClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getWednesdayAfternoonClosingHour() {
        return wednesdayAfternoonClosingHour;
    }

    /**
     * Sets the value of the wednesdayAfternoonClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setWednesdayAfternoonClosingHour(JAXBElement<String> value) {
        this.wednesdayAfternoonClosingHour = value;
    }

    /**
     * Gets the value of the wednesdayAfternoonOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getWednesdayAfternoonOpeningHour() {
        return wednesdayAfternoonOpeningHour;
    }

    /**
     * Sets the value of the wednesdayAfternoonOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setWednesdayAfternoonOpeningHour(JAXBElement<String> value) {
        this.wednesdayAfternoonOpeningHour = value;
    }

    /**
     * Gets the value of the wednesdayMorningClosingHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getWednesdayMorningClosingHour() {
        return wednesdayMorningClosingHour;
    }

    /**
     * Sets the value of the wednesdayMorningClosingHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setWednesdayMorningClosingHour(JAXBElement<String> value) {
        this.wednesdayMorningClosingHour = value;
    }

    /**
     * Gets the value of the wednesdayMorningOpeningHour property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getWednesdayMorningOpeningHour() {
        return wednesdayMorningOpeningHour;
    }

    /**
     * Sets the value of the wednesdayMorningOpeningHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setWednesdayMorningOpeningHour(JAXBElement<String> value) {
        this.wednesdayMorningOpeningHour = value;
    }

    /**
     * Gets the value of the zipCode property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getZipCode() {
        // Returns the wrapper or null. The postal code is kept as a string, so leading zeros are
        // preserved.
        return zipCode;
    }

    /**
     * Sets the value of the zipCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setZipCode(JAXBElement<String> value) {
        // Stores the reference directly, with no format check.
        this.zipCode = value;
    }

}

/*
 * Holds one parcel's data as a JAXB-bound type, with each field written as its own XML element in
 * propOrder order. Every field except isCustomerReturn is wrapped in JAXBElement, so an absent
 * element (null field) can be told apart from one that is present but marked nil. The item list
 * and the status nest ArrayOfParcelItem and ParcelStatus values.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder names every field and fixes element order on output; renaming a field without updating
 * this list makes JAXB reject the class when it builds its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parcel", propOrder = {
    "customerNum",
    "externalCarrierName",
    "externalCarrierTrackingUrl",
    "isCustomerReturn",
    "parcelItemList",
    "parcelStatus",
    "realCarrierCode"
})
public class Parcel {

    // With required = false the element may be missing, and unmarshalling then leaves the field
    // null rather than holding a wrapper.
    @XmlElementRef(name = "CustomerNum", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> customerNum;
    @XmlElementRef(name = "ExternalCarrierName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> externalCarrierName;
    @XmlElementRef(name = "ExternalCarrierTrackingUrl", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> externalCarrierTrackingUrl;
    // A plain Boolean: null omits the element on output and is what the field holds when the
    // element was absent on input.
    @XmlElement(name = "IsCustomerReturn")
    protected Boolean isCustomerReturn;
    @XmlElementRef(name = "ParcelItemList", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfParcelItem> parcelItemList;
    @XmlElementRef(name = "ParcelStatus", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ParcelStatus> parcelStatus;
    @XmlElementRef(name = "RealCarrierCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> realCarrierCode;

    // Getters return the stored wrapper itself, so callers must null-check the wrapper before
    // reading its value through getValue().
    public JAXBElement<String> getCustomerNum() {
        return customerNum;
    }

    // Setters store the given wrapper as is; the wrapper's own QName decides the element name
    // written, so it should match this field's annotation name and namespace.
    public void setCustomerNum(JAXBElement<String> value) {
        this.customerNum = value;
    }

    public JAXBElement<String> getExternalCarrierName() {
        return externalCarrierName;
    }

    public void setExternalCarrierName(JAXBElement<String> value) {
        this.externalCarrierName = value;
    }

    public JAXBElement<String> getExternalCarrierTrackingUrl() {
        return externalCarrierTrackingUrl;
    }

    public void setExternalCarrierTrackingUrl(JAXBElement<String> value) {
        this.externalCarrierTrackingUrl = value;
    }

    // Keeps JAXB's is-prefix naming for Boolean, giving isIsCustomerReturn; it returns null, not
    // false, when no value was set or read.
    public Boolean isIsCustomerReturn() {
        return isCustomerReturn;
    }

    public void setIsCustomerReturn(Boolean value) {
        this.isCustomerReturn = value;
    }

    public JAXBElement<ArrayOfParcelItem> getParcelItemList() {
        return parcelItemList;
    }

    public void setParcelItemList(JAXBElement<ArrayOfParcelItem> value) {
        this.parcelItemList = value;
    }

    public JAXBElement<ParcelStatus> getParcelStatus() {
        return parcelStatus;
    }

    public void setParcelStatus(JAXBElement<ParcelStatus> value) {
        this.parcelStatus = value;
    }

    public JAXBElement<String> getRealCarrierCode() {
        return realCarrierCode;
    }

    public void setRealCarrierCode(JAXBElement<String> value) {
        this.realCarrierCode = value;
    }

}

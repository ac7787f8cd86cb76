/*
 * Holds an address as a JAXB-bound XML type, with one optional element per field, written in the
 * fixed order given by propOrder. Most fields are String values wrapped in JAXBElement, so an
 * element left out can be told apart from one sent as nil; Civility is the only plain field. JAXB
 * reads and writes the fields directly, and the getter and setter pairs only expose them to
 * callers who build or read an address.
 */
package com.garmevo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means the binding ignores the accessors, so logic placed in a getter or setter has
 * no effect on the XML. propOrder fixes the element order on output, and every name listed in it
 * must match a field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Address", propOrder = {
    "address1",
    "address2",
    "apartmentNumber",
    "building",
    "city",
    "civility",
    "companyName",
    "country",
    "county",
    "firstName",
    "instructions",
    "lastName",
    "placeName",
    "relayId",
    "street",
    "zipCode"
})
public class Address {

    // A null field leaves Address1 out of the output, while a wrapper whose value is null lets
    // JAXB write the element as nil. On output JAXB uses the element name carried inside the
    // wrapper, so a wrapper built with another name writes another element.
    @XmlElementRef(name = "Address1", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> address1;
    @XmlElementRef(name = "Address2", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> address2;
    @XmlElementRef(name = "ApartmentNumber", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> apartmentNumber;
    @XmlElementRef(name = "Building", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> building;
    @XmlElementRef(name = "City", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> city;
    // Because this field is unwrapped, null simply leaves the element out, and this field alone
    // cannot be sent as nil. The schema type marks its XML form as a string.
    @XmlElement(name = "Civility")
    @XmlSchemaType(name = "string")
    protected Civility civility;
    @XmlElementRef(name = "CompanyName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> companyName;
    @XmlElementRef(name = "Country", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> country;
    @XmlElementRef(name = "County", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> county;
    @XmlElementRef(name = "FirstName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> firstName;
    @XmlElementRef(name = "Instructions", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> instructions;
    @XmlElementRef(name = "LastName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> lastName;
    @XmlElementRef(name = "PlaceName", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> placeName;
    @XmlElementRef(name = "RelayId", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> relayId;
    @XmlElementRef(name = "Street", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> street;
    @XmlElementRef(name = "ZipCode", namespace = "http://www.garmevo.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> zipCode;

    // Returns the wrapper, not the text. Null means the element was absent; otherwise the
    // wrapper's getValue() gives the string, or null when the element came in as nil.
    public JAXBElement<String> getAddress1() {
        return address1;
    }

    // Stores the wrapper as given, with no copy or check, and passing null drops Address1 from the
    // next marshalled output.
    public void setAddress1(JAXBElement<String> value) {
        this.address1 = value;
    }

    public JAXBElement<String> getAddress2() {
        return address2;
    }

    public void setAddress2(JAXBElement<String> value) {
        this.address2 = value;
    }

    public JAXBElement<String> getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(JAXBElement<String> value) {
        this.apartmentNumber = value;
    }

    public JAXBElement<String> getBuilding() {
        return building;
    }

    public void setBuilding(JAXBElement<String> value) {
        this.building = value;
    }

    public JAXBElement<String> getCity() {
        return city;
    }

    public void setCity(JAXBElement<String> value) {
        this.city = value;
    }

    // Returns Civility directly, or null when the element was absent.
    public Civility getCivility() {
        return civility;
    }

    public void setCivility(Civility value) {
        this.civility = value;
    }

    public JAXBElement<String> getCompanyName() {
        return companyName;
    }

    public void setCompanyName(JAXBElement<String> value) {
        this.companyName = value;
    }

    public JAXBElement<String> getCountry() {
        return country;
    }

    public void setCountry(JAXBElement<String> value) {
        this.country = value;
    }

    public JAXBElement<String> getCounty() {
        return county;
    }

    public void setCounty(JAXBElement<String> value) {
        this.county = value;
    }

    public JAXBElement<String> getFirstName() {
        return firstName;
    }

    public void setFirstName(JAXBElement<String> value) {
        this.firstName = value;
    }

    public JAXBElement<String> getInstructions() {
        return instructions;
    }

    public void setInstructions(JAXBElement<String> value) {
        this.instructions = value;
    }

    public JAXBElement<String> getLastName() {
        return lastName;
    }

    public void setLastName(JAXBElement<String> value) {
        this.lastName = value;
    }

    public JAXBElement<String> getPlaceName() {
        return placeName;
    }

    public void setPlaceName(JAXBElement<String> value) {
        this.placeName = value;
    }

    public JAXBElement<String> getRelayId() {
        return relayId;
    }

    public void setRelayId(JAXBElement<String> value) {
        this.relayId = value;
    }

    public JAXBElement<String> getStreet() {
        return street;
    }

    public void setStreet(JAXBElement<String> value) {
        this.street = value;
    }

    public JAXBElement<String> getZipCode() {
        return zipCode;
    }

    // As with the other setters, the last value set is what marshalling writes, and nothing here
    // checks the format of the zip code.
    public void setZipCode(JAXBElement<String> value) {
        this.zipCode = value;
    }

}

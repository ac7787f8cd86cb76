/*
 * Models a party with identity, tax, address and contact fields, mapped to snake_case JSON keys
 * such as vat_number and address_postal_code. Unknown keys on input are ignored and null fields
 * are dropped on output, so a partly filled instance sends only the fields set on it.
 * ClientsListResponse pages are lists of this type.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Client (or supplier) as written on a document and in the client registry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentEntity {
    /**
     * Boxed so an entity without an id goes out with no id key at all, instead of id 0.
     */
    private Integer id;
    /**
     * Text code kept apart from the numeric id; nothing here links the two.
     */
    private String code;
    /**
     * Display name; firstName and lastName are separate fields and are neither derived from it nor
     * kept in sync with it.
     */
    private String name;
    /**
     * Plain String rather than an enum, so any type value received is kept without checking.
     */
    private String type;
    private String firstName;
    private String lastName;
    /**
     * Written as vat_number; taxCode is a separate field, and neither is checked for format.
     */
    private String vatNumber;
    private String taxCode;
    /**
     * The address fields are independent strings; none is required and none is checked against the
     * others.
     */
    private String addressStreet;
    private String addressPostalCode;
    private String addressCity;
    private String addressProvince;
    private String addressExtra;
    /**
     * Country as free text next to countryIso (country_iso); nothing keeps the two consistent.
     */
    private String country;
    private String countryIso;
    private String email;
    /**
     * Separate from email and serialized as certified_email.
     */
    private String certifiedEmail;
    private String phone;
    /**
     * Serialized as ei_code, with the same ei prefix as eiStatus in EInvoiceRejectionResponse and
     * eiPaymentMethod in FicPaymentMethodFull; when null, the key is dropped from the output.
     */
    private String eiCode;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.addressStreet = addressStreet;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        this.addressPostalCode = addressPostalCode;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressProvince() {
        return addressProvince;
    }

    public void setAddressProvince(String addressProvince) {
        this.addressProvince = addressProvince;
    }

    public String getAddressExtra() {
        return addressExtra;
    }

    public void setAddressExtra(String addressExtra) {
        this.addressExtra = addressExtra;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCertifiedEmail() {
        return certifiedEmail;
    }

    public void setCertifiedEmail(String certifiedEmail) {
        this.certifiedEmail = certifiedEmail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEiCode() {
        return eiCode;
    }

    public void setEiCode(String eiCode) {
        this.eiCode = eiCode;
    }
}

/*
 * Jackson bean for one address of an outgoing order. The fields are declared in snake case, and
 * the accessors follow them, as in getCompany_id. Jackson's bean naming therefore yields keys
 * equal to the field names without any naming strategy. Every field is a String, numbers included,
 * so values are sent exactly as set and null ones are skipped.
 */
package com.veldeza.supplier.scaboo.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Billing or shipping address of an outgoing order; names are written as declared, such as
 * address_1, and null fields are omitted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderSendAddress {
    /**
     * Field and accessor names are the JSON keys, so renaming either one changes what the supplier
     * receives.
     */
    private String firstname;
    private String lastname;
    private String company;
    /**
     * getCompany_id and setCompany_id give the key company_id; a camel case accessor would give a
     * different key.
     */
    private String company_id;
    private String tax_id;
    private String cod_dest;
    private String pec;
    private String email;
    /**
     * Kept as text, so spaces or a leading plus are sent unchanged.
     */
    private String telephone;
    /**
     * Only one street line exists; its key is address_1.
     */
    private String address_1;
    private String city;
    /**
     * A String keeps leading zeros, so 00100 is sent as 00100 and not as 100.
     */
    private String postcode;
    private String zone;
    private String country;

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getTax_id() {
        return tax_id;
    }

    public void setTax_id(String tax_id) {
        this.tax_id = tax_id;
    }

    public String getCod_dest() {
        return cod_dest;
    }

    public void setCod_dest(String cod_dest) {
        this.cod_dest = cod_dest;
    }

    public String getPec() {
        return pec;
    }

    public void setPec(String pec) {
        this.pec = pec;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAddress_1() {
        return address_1;
    }

    public void setAddress_1(String address_1) {
        this.address_1 = address_1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}

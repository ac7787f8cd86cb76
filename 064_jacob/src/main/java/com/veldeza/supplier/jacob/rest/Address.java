/*
 * Postal and contact details of a party, bound by Jackson; unknown JSON fields are ignored and
 * null fields are left out when writing.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class Address {

    private String name;
    private String name2;
    private String street;
    private String zip;
    private String city;
    private String country;
    private String countryCoded;
    private String email;
    private String phone;
}

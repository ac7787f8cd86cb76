/*
 * Jackson-mapped address with Lombok getters and void setters, holding name, location, contact and
 * company fields; null fields are left out when written as JSON and unknown properties are skipped
 * when read.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = false)
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiAddress {
    private String firstName;
    private String lastName;
    private String country;
    private String stateOrProvince;
    private String zipCode;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String phone;
    private String companyName;
    private String street;
    private String houseNumber;
    /**
     * Nested value and title pair read from the address's destination property.
     */
    private ApiDestination destination;
}

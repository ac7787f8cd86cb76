/*
 * Holds one ManoMano order address as Jackson reads it: the snake_case strategy maps addressLine1
 * to "address_line1" while zipcode stays "zipcode", and unknown JSON keys are skipped instead of
 * failing the read.
 */
package com.veldeza.marketplace.manomano.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * Billing or shipping address of a ManoMano order (REST API, snake_case JSON).
 */
@Getter
@Setter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManomanoAddress {
    private String firstname;
    private String lastname;
    private String company;
    private String addressLine1;
    private String addressLine2;
    private String zipcode;
    private String city;
    private String country;
    private String phone;
    private String email;
}

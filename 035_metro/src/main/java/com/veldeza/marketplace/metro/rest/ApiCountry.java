/*
 * Value and title pair read from or written as JSON, with null fields omitted, unknown properties
 * ignored and setters returning void.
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
public class ApiCountry {
    private String value;
    private String title;
}

/*
 * Holds a cancellation reason as a numeric value with a title, mapped by Jackson by field name,
 * with nulls omitted on output.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderCancellationReason {

    private Integer value;
    private String title;
}

/*
 * Jackson-mapped return reason pairing a numeric value with its title; unknown JSON properties are
 * ignored on read and null fields are left out on write.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderReturnReason {
    @Getter
    @Setter
    private Integer value;
    @Getter
    @Setter
    private String title;
}

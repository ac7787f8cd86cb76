/*
 * Result code and message read from JSON; unknown fields are ignored and null ones are omitted
 * when written.
 */
package com.veldeza.supplier.eurocom.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class ApiResultDetail {
    private String resultCode;
    private String resultMessage;
}

/*
 * Mutable holder for an email, an API key and two generic values; Lombok generates its getters and
 * setters.
 */
package com.veldeza.supplier.bigbuy.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RequestParameters {

    private String customerEmail;
    private String apiKey;
    private String sValue;
    private Boolean bValue;
}

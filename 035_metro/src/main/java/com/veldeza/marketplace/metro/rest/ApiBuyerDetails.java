/*
 * Buyer record combining identity, tax and VAT data, e-invoicing details and a shipping and
 * billing address container.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = false)
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiBuyerDetails {
    private String type;
    private String companyVat;
    private ApiTaxNumber taxNumber;
    /**
     * Pins the JSON name to eInvoice, because from Lombok's getEInvoice getter Jackson would
     * otherwise derive a different property name.
     */
    @JsonProperty("eInvoice")
    private ApiEInvoice eInvoice;
    private String firstName;
    private String lastName;
    private ApiAddressContainer address;
    private String id;
    private String email;
}

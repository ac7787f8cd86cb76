/*
 * Shipping cost of an order as net, VAT and gross money amounts plus extra shipping info; Jackson
 * ignores unknown properties on read and leaves out null fields on write.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderShipping {
    @Getter
    @Setter
    private ApiMoney net;

    @Getter
    @Setter
    private ApiMoney vat;

    @Getter
    @Setter
    private ApiMoney gross;

    @Getter
    @Setter
    private ApiOrderShippingAdditionalInfo additionalInfo;
}

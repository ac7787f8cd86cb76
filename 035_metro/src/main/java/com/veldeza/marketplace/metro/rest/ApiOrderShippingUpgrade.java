/*
 * Shipping upgrade price as net, VAT and gross money amounts, shaped like the order shipping block
 * but carrying the upgrade-specific additional info type instead of the shipping one.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class ApiOrderShippingUpgrade {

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
    private ApiOrderShippingUpgradeAdditionalInfo additionalInfo;
}

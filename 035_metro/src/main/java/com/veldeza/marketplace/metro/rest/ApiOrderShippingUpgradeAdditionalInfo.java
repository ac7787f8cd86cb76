/*
 * Holds only the upgrade type string of a shipping upgrade; unknown JSON properties are ignored
 * and a null type is omitted when written.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderShippingUpgradeAdditionalInfo {
    @Getter
    @Setter
    private String upgradeType;
}

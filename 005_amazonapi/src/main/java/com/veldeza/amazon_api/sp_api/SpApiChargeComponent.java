/*
 * Jackson model pairing a charge type enum with its amount, both under capitalized keys.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiChargeTypeEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * One charge (or charge adjustment) of a shipment item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiChargeComponent {

    @JsonProperty("ChargeType")
    private SpApiChargeTypeEnum chargeType;

    /**
     * An SpApiMoney, so the amount is read from Amount or CurrencyAmount.
     */
    @JsonProperty("ChargeAmount")
    private SpApiMoney chargeAmount;
}

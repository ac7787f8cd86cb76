/*
 * Jackson model of an amount with its currency code.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Amount with its currency; orders and pricing send "Amount", finances send "CurrencyAmount".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiMoney {

    @JsonProperty("CurrencyCode")
    private String currencyCode;

    /**
     * Written as Amount and read from either Amount or CurrencyAmount. BigDecimal keeps decimal
     * amounts exact, so 19.99 stays 19.99 instead of a binary double.
     */
    @JsonProperty("Amount")
    @JsonAlias("CurrencyAmount")
    private BigDecimal amount;
}

// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import java.math.BigDecimal;

import lombok.Getter;

@Getter
public class MoneyType {

    private String currencyCode;
    private BigDecimal amount;
}

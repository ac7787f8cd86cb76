/*
 * Describes the currency a document uses, mapped to snake_case JSON with null fields left out and
 * unknown keys skipped.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Currency of a document; id is the ISO code, e.g. EUR.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentCurrency {
    private String id;
    /**
     * Kept as a String, so this class does no numeric conversion and the rate stays exactly as its
     * text; parse it before doing any arithmetic.
     */
    private String exchangeRate;
    /**
     * Display symbol; null when the body omits it.
     */
    private String symbol;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}

package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Payload of a financial events page; NextToken is null on the last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiFinancialEventsList {

    @JsonProperty("NextToken")
    private String nextToken;

    /**
     * Null when the page has no FinancialEvents key; one page can hold both shipment and refund
     * lists.
     */
    @JsonProperty("FinancialEvents")
    private SpApiFinancialEvents financialEvents;
}

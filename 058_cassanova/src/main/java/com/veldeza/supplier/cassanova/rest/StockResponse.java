/*
 * Jackson bean for one page of stock records of a sales point. Unknown keys are skipped, and null
 * fields are not written.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A page of stocks of a sales point with the total count.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StockResponse {

    private List<Stock> stocks;
    /**
     * Boxed, so a missing count stays null; it is not checked against the size of stocks.
     */
    private Integer totalCount;

    public List<Stock> getStocks() {
        return stocks;
    }

    public void setStocks(List<Stock> stocks) {
        this.stocks = stocks;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }
}

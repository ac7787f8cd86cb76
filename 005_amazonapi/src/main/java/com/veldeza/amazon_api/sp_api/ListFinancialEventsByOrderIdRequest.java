/*
 * Holds the two optional paging values of a request for financial events by order, written to JSON
 * under the PascalCase names that @JsonProperty sets.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown incoming properties are skipped, and null fields are left out of the output, so an unset
 * page size or token is not sent at all.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListFinancialEventsByOrderIdRequest {

    @JsonProperty("MaxResultsPerPage")
    private Integer maxResultsPerPage;

    @JsonProperty("NextToken")
    private String nextToken;

    public ListFinancialEventsByOrderIdRequest() {
    }

    public Integer getMaxResultsPerPage() {
        return maxResultsPerPage;
    }

    public void setMaxResultsPerPage(Integer maxResultsPerPage) {
        this.maxResultsPerPage = maxResultsPerPage;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

}

/*
 * Carries the optional filters of a financial-events listing request: a page size, a posted-after
 * and posted-before time window, and a paging token. Jackson writes each field under its
 * PascalCase name, drops null fields and ignores unknown ones when reading.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListFinancialEventsRequest {

    @JsonProperty("MaxResultsPerPage")
    private Integer maxResultsPerPage;

    /**
     * The pattern has no zone and no milliseconds, so Jackson formats in the mapper's time zone
     * (UTC unless configured) and drops sub-second parts; for example, a Date at epoch 0 is
     * written as "1970-01-01T00:00:00".
     */
    @JsonProperty("PostedAfter")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date postedAfter;

    /**
     * Uses the same format and zone handling as PostedAfter, so both ends of the window are
     * compared at whole-second precision.
     */
    @JsonProperty("PostedBefore")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date postedBefore;

    /**
     * Null on a first request; it is then omitted from the JSON instead of being sent as null.
     */
    @JsonProperty("NextToken")
    private String nextToken;

    public ListFinancialEventsRequest() {
    }

    public Integer getMaxResultsPerPage() {
        return maxResultsPerPage;
    }

    public void setMaxResultsPerPage(Integer maxResultsPerPage) {
        this.maxResultsPerPage = maxResultsPerPage;
    }

    public Date getPostedAfter() {
        return postedAfter;
    }

    public void setPostedAfter(Date postedAfter) {
        this.postedAfter = postedAfter;
    }

    public Date getPostedBefore() {
        return postedBefore;
    }

    public void setPostedBefore(Date postedBefore) {
        this.postedBefore = postedBefore;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

}

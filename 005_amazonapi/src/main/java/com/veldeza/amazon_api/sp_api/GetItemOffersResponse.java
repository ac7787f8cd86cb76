/*
 * Jackson model of one answer in an offers batch response. Nested classes hold the status line,
 * the body (payload or errors) and the echoed request parameters. Every level ignores unknown
 * keys, so fields the API adds don't stop parsing.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One response of an offers batch: HTTP status and headers of the single call, its body and the
 * request it answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class GetItemOffersResponse {

    /**
     * Read into a plain map, so any header name and any JSON value type is accepted.
     */
    private Map<String, Object> headers;
    private HttpStatus status;
    private Body body;
    private Request request;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class HttpStatus {
        private Integer statusCode;
        private String reasonPhrase;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class Body {
        private GetOffersResult payload;
        /**
         * Set when the single call failed. payload and errors are separate fields, so a reader
         * checks both along with status.
         */
        private List<SpApiError> errors;
    }

    /**
     * Echo of the request's parameters under capitalized keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class Request {
        @JsonProperty("MarketplaceId")
        private String marketplaceId;
        @JsonProperty("Asin")
        private String asin;
        @JsonProperty("SellerSKU")
        private String sellerSKU;
        /**
         * Item condition and customer type are plain strings here, not the enums used in
         * GetItemOffersRequest, so any value sent back deserializes without an enum mapping.
         */
        @JsonProperty("ItemCondition")
        private String itemCondition;
        @JsonProperty("CustomerType")
        private String customerType;
    }
}

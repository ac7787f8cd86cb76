package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Page tokens of a catalog search; nextToken is null on the last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiPagination {

    /**
     * Field names are used as keys as they are, because this class sets no naming strategy.
     */
    private String nextToken;
    private String previousToken;
}

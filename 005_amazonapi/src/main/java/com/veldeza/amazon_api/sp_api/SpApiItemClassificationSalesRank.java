/*
 * Jackson model of one sales rank entry: classification id, title, link and rank.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Sales rank of a catalog item within one classification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemClassificationSalesRank {

    private String classificationId;
    private String title;
    private String link;
    /**
     * Boxed, so an entry without a rank reads as null, not 0.
     */
    private Integer rank;
}

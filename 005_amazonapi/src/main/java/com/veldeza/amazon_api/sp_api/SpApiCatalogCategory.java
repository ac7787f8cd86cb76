/*
 * Jackson model of a catalog category: its id and name under capitalized keys, plus a parent of
 * the same type.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Catalog category with its parent chain.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiCatalogCategory {

    @JsonProperty("ProductCategoryId")
    private String productCategoryId;
    @JsonProperty("ProductCategoryName")
    private String productCategoryName;
    private SpApiCatalogCategory parent;
}

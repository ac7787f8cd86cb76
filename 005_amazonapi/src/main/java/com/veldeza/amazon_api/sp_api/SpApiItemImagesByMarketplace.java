/*
 * Jackson model holding one marketplace id and the item's images there. The list is null when its
 * key is absent.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Images of a catalog item for one marketplace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemImagesByMarketplace {

    private String marketplaceId;
    private List<SpApiItemImage> images;
}

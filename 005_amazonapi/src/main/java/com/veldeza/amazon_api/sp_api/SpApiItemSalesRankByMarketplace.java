/*
 * Jackson model holding one marketplace id and the item's classification ranks there. The list is
 * null when its key is absent.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Sales ranks of a catalog item for one marketplace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemSalesRankByMarketplace {

    private String marketplaceId;
    private List<SpApiItemClassificationSalesRank> classificationRanks;
}

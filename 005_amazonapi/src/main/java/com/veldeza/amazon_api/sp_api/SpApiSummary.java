/*
 * Holds a pricing summary under PascalCase JSON names: the total offer count, the lowest prices as
 * SpApiLowestPrice entries, and three SpApiMoney amounts for list price, competitive threshold and
 * suggested lower price plus shipping. The accessors are written by hand and only get or set their
 * field; unknown properties are ignored and null fields are skipped on write.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiSummary {

    /**
     * A boxed Integer, so a missing TotalOfferCount stays null rather than 0, and callers must
     * check it before unboxing.
     */
    @JsonProperty("TotalOfferCount")
    private Integer totalOfferCount;

    /**
     * Null when LowestPrices is absent from the JSON; the setter stores the caller's list
     * reference as passed.
     */
    @JsonProperty("LowestPrices")
    private List<SpApiLowestPrice> lowestPrices;

    @JsonProperty("ListPrice")
    private SpApiMoney listPrice;

    @JsonProperty("CompetitivePriceThreshold")
    private SpApiMoney competitivePriceThreshold;

    @JsonProperty("SuggestedLowerPricePlusShipping")
    private SpApiMoney suggestedLowerPricePlusShipping;

    public Integer getTotalOfferCount() {
        return totalOfferCount;
    }

    public void setTotalOfferCount(Integer totalOfferCount) {
        this.totalOfferCount = totalOfferCount;
    }

    public SpApiMoney getListPrice() {
        return listPrice;
    }

    public void setListPrice(SpApiMoney listPrice) {
        this.listPrice = listPrice;
    }

    public SpApiMoney getCompetitivePriceThreshold() {
        return competitivePriceThreshold;
    }

    public void setCompetitivePriceThreshold(SpApiMoney competitivePriceThreshold) {
        this.competitivePriceThreshold = competitivePriceThreshold;
    }

    public SpApiMoney getSuggestedLowerPricePlusShipping() {
        return suggestedLowerPricePlusShipping;
    }

    public void setSuggestedLowerPricePlusShipping(SpApiMoney suggestedLowerPricePlusShipping) {
        this.suggestedLowerPricePlusShipping = suggestedLowerPricePlusShipping;
    }

    public List<SpApiLowestPrice> getLowestPrices() {
        return lowestPrices;
    }

    public void setLowestPrices(List<SpApiLowestPrice> lowestPrices) {
        this.lowestPrices = lowestPrices;
    }
}

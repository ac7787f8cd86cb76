/*
 * Models one catalog item: its ASIN, a free-form attribute map and per-marketplace lists of
 * summaries, images, vendor details, dimensions and sales ranks. With no @JsonProperty names,
 * Jackson uses the camel-case field names as keys. Absent sections stay null, and unknown keys are
 * ignored.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiCatalogItem {

    private String asin;
    /**
     * Values are untyped, so Jackson fills them with maps, lists, strings, numbers and booleans as
     * they appear in the JSON; callers must cast.
     */
    private Map<String, Object> attributes;
    /**
     * Each list holds one entry per marketplace and is null, not empty, when its key is missing.
     */
    private List<SpApiItemSummary> summaries;
    private List<SpApiItemImagesByMarketplace> images;
    private List<SpApiItemVendorDetailsByMarketplace> vendorDetails;
    private List<SpApiItemDimensionsByMarketplace> dimensions;
    private List<SpApiItemSalesRankByMarketplace> salesRanks;

    public SpApiCatalogItem() {
    }

    public String getAsin() {
        return asin;
    }

    public void setAsin(String asin) {
        this.asin = asin;
    }

    /**
     * Returns the stored map itself, so changes made through it change this item.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the stored lists directly as well; no copies are made in either direction.
     */
    public List<SpApiItemSummary> getSummaries() {
        return summaries;
    }

    public void setSummaries(List<SpApiItemSummary> summaries) {
        this.summaries = summaries;
    }

    public List<SpApiItemImagesByMarketplace> getImages() {
        return images;
    }

    public void setImages(List<SpApiItemImagesByMarketplace> images) {
        this.images = images;
    }

    public List<SpApiItemVendorDetailsByMarketplace> getVendorDetails() {
        return vendorDetails;
    }

    public void setVendorDetails(List<SpApiItemVendorDetailsByMarketplace> vendorDetails) {
        this.vendorDetails = vendorDetails;
    }

    public List<SpApiItemDimensionsByMarketplace> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<SpApiItemDimensionsByMarketplace> dimensions) {
        this.dimensions = dimensions;
    }

    public List<SpApiItemSalesRankByMarketplace> getSalesRanks() {
        return salesRanks;
    }

    public void setSalesRanks(List<SpApiItemSalesRankByMarketplace> salesRanks) {
        this.salesRanks = salesRanks;
    }

}

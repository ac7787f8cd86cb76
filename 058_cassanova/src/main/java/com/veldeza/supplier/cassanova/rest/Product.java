/*
 * Holds a product as Jackson binds it from the REST JSON, with its category, department, sales
 * point, prices, costs, barcodes, images, tags and attributes. When multivariant applies, the
 * product also carries its variants. Every field starts null and stays null when the JSON lacks
 * it, so callers must check before use. Null fields are left out when the object is written back.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.List;

/**
 * A product; a multivariant product carries its variants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Product {

    private String id;
    private String description;
    private Category category;
    private Department department;
    /**
     * Boxed Boolean: null means the JSON did not say, which differs from false.
     */
    private Boolean multivariant;
    /**
     * Sales point of the product; a Modifier can carry its own.
     */
    private Long idSalesPoint;
    private List<Price> prices;
    private List<Cost> costs;
    private List<Barcode> barcodes;
    private List<Image> images;
    private List<String> tags;
    private List<Attribute> attributes;
    /**
     * The variant list, each variant with its own attributes.
     */
    private List<ProductVariant> variants;

    /**
     * A purchase cost of the product.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Cost {

        /**
         * BigDecimal keeps the cost exactly as sent, with no binary floating-point rounding.
         */
        private BigDecimal cost;

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }
    }

    /**
     * An image of the product.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Image {

        /**
         * The URL as received, not resolved against any base.
         */
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public Boolean getMultivariant() {
        return multivariant;
    }

    public void setMultivariant(Boolean multivariant) {
        this.multivariant = multivariant;
    }

    public Long getIdSalesPoint() {
        return idSalesPoint;
    }

    public void setIdSalesPoint(Long idSalesPoint) {
        this.idSalesPoint = idSalesPoint;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public List<Cost> getCosts() {
        return costs;
    }

    public void setCosts(List<Cost> costs) {
        this.costs = costs;
    }

    public List<Barcode> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(List<Barcode> barcodes) {
        this.barcodes = barcodes;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Null rather than empty when the JSON has no variants.
     */
    public List<ProductVariant> getVariants() {
        return variants;
    }

    /**
     * Stores the given list itself, so later changes to it show through this product.
     */
    public void setVariants(List<ProductVariant> variants) {
        this.variants = variants;
    }
}

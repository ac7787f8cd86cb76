package com.veldeza.marketplace.ebay.api;

/**
 * Values of a taxonomy API call; the category tree id fills the path, the others the query.
 */
public class RequestParameters {
    /**
     * Each call reads only the fields it needs: the default tree id call uses the marketplace id,
     * and the aspects call uses the tree and category ids.
     */
    private String categoryId;
    private String marketplaceId;
    private String categoryTreeId;


    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public void setMarketplaceId(String marketplaceId) {
        this.marketplaceId = marketplaceId;
    }

    public String getCategoryTreeId() {
        return categoryTreeId;
    }

    public void setCategoryTreeId(String categoryTreeId) {
        this.categoryTreeId = categoryTreeId;
    }
}

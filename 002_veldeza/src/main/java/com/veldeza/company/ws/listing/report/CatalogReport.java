/*
 * The leaf level of the listing report tree: one catalog within a shop. It stores its own
 * counters, which ShopReport and CredentialReport sum upward. It holds its parent ShopReport so it
 * can expose the shop id without storing it twice.
 */
package com.veldeza.company.ws.listing.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;

public class CatalogReport extends ListingReport {

    /**
     * Back-reference to the parent shop. It is left out of JSON because the shop lists this
     * catalog among its children, so serializing both would loop.
     */
    @JsonIgnore
    private final ShopReport shopReport;
    private final Long catalog;
    private final Long shop_catalog;
    private final String shop_catalog_status;
    private final String description;
    private final String catalog_type;

    /**
     * The counters start at 0 so the parent sums work even if setCounters is never called.
     */
    private Long insertions = 0l;
    private Long close = 0l;
    private Long insert = 0l;
    private Long errors = 0l;
    private Long update = 0l;

    public CatalogReport(ShopReport shopReport, Long catalog, Long shop_catalog, String shop_catalog_status,
                         String label, String description, String catalog_type) {
        super("catalog", label);
        this.shopReport = shopReport;
        this.catalog = catalog;
        this.shop_catalog = shop_catalog;
        this.shop_catalog_status = shop_catalog_status;
        this.description = description;
        this.catalog_type = catalog_type;
    }

    public Long getCatalog() {
        return catalog;
    }

    public Long getShop_catalog() {
        return shop_catalog;
    }

    public String getShop_catalog_status() {
        return shop_catalog_status;
    }

    public String getDescription() {
        return description;
    }

    public String getCatalog_type() {
        return catalog_type;
    }

    /**
     * Reads the id from the parent report, so it fails if the report was built with a null
     * ShopReport.
     */
    public Long getShop() {
        return shopReport.getShop();
    }

    /**
     * Turns any null argument into 0, which the parents' summingLong needs, since it unboxes each
     * value. The parameter order (insertions, insert, update, close, errors) differs from the
     * field order, so callers must follow the signature.
     */
    @JsonIgnore
    public void setCounters(Long insertions, Long insert, Long update, Long close, Long errors) {
        this.insertions = MoreObjects.firstNonNull(insertions, 0l);
        this.insert = MoreObjects.firstNonNull(insert, 0l);
        this.update = MoreObjects.firstNonNull(update, 0l);
        this.close = MoreObjects.firstNonNull(close, 0l);
        this.errors = MoreObjects.firstNonNull(errors, 0l);
    }

    @Override
    public Long getInsertions() {
        return insertions;
    }

    @Override
    public Long getClose() {
        return close;
    }

    @Override
    public Long getInsert() {
        return insert;
    }

    @Override
    public Long getErrors() {
        return errors;
    }

    @Override
    public Long getUpdate() {
        return update;
    }
}

/*
 * The top level of the listing report tree: one credential on a channel and marketplace, with
 * ShopReport children. It keeps no counters of its own. Each total is recomputed on every call by
 * summing the shops, which in turn sum their catalogs.
 */
package com.veldeza.company.ws.listing.report;

import java.util.List;
import java.util.stream.Collectors;

public class CredentialReport extends ListingReport {

    private final Long credential;
    private final Long channel;
    /**
     * This is the only mutable identifying field, so the label can be replaced after construction.
     */
    private String credentialLabel;
    private final String marketplaceName;
    private final String marketplaceCode;
    private final Long marketplace;

    public CredentialReport(Long credential, Long channel, String label, String credentialLabel, String marketplaceName, String marketplaceCode, Long marketplace) {
        super("credential", label);
        this.credential = credential;
        this.channel = channel;
        this.credentialLabel = credentialLabel;
        this.marketplaceName = marketplaceName;
        this.marketplaceCode = marketplaceCode;
        this.marketplace = marketplace;
    }


    public Long getCredential() {
        return credential;
    }

    public Long getChannel() {
        return channel;
    }

    public String getCredentialLabel() {
        return credentialLabel;
    }

    public void setCredentialLabel(String credentialLabel) {
        this.credentialLabel = credentialLabel;
    }

    public String getMarketplaceName() {
        return marketplaceName;
    }

    public String getMarketplaceCode() {
        return marketplaceCode;
    }

    public Long getMarketplace() {
        return marketplace;
    }

    /**
     * Adds to the shared children list; only ShopReports should go in, so that getShops stays
     * valid.
     */
    public void addShop(ShopReport shopReport) {
        super.addChildren(shopReport);
    }

    /**
     * Unchecked cast of the live children list; adding to the result changes this report.
     */
    public List<ShopReport> getShops() {
        return (List<ShopReport>) getChildren();
    }

    @Override
    public Long getInsertions() {
        // Sums all shops on each call, and an empty report gives 0: shops with 3 and 4 insertions
        // give 7.
        return getChildren().stream().collect(Collectors.summingLong(ListingReport::getInsertions));
    }

    @Override
    public Long getErrors() {
        return getChildren().stream().collect(Collectors.summingLong(ListingReport::getErrors));
    }

    @Override
    public Long getClose() {
        return getChildren().stream().collect(Collectors.summingLong(ListingReport::getClose));
    }

    @Override
    public Long getInsert() {
        return getChildren().stream().collect(Collectors.summingLong(ListingReport::getInsert));
    }

    @Override
    public Long getUpdate() {
        return getChildren().stream().collect(Collectors.summingLong(ListingReport::getUpdate));
    }
}

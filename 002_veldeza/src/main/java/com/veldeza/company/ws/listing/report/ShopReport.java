/*
 * The middle level of the report tree: one shop under a credential, with CatalogReport children.
 * The credential and channel ids come from the parent report, and the counters are sums over the
 * catalogs.
 */
package com.veldeza.company.ws.listing.report;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.stream.Collectors;

public class ShopReport extends ListingReport {

    private final Long shop;
    private final String description;
    private final String country;

    /**
     * Back-reference to the parent, left out of JSON to avoid the parent-child loop.
     */
    @JsonIgnore
    private final CredentialReport credentialReport;

    public ShopReport(CredentialReport credentialReport, Long shop, String label, String description, String country) {
        super("shop", label);
        this.credentialReport = credentialReport;
        this.shop = shop;
        this.description = description;
        this.country = country;
    }

    /**
     * Both the credential and channel ids delegate to the parent, so a null parent makes them
     * throw.
     */
    public Long getCredential() {
        return credentialReport.getCredential();
    }

    public Long getChannel() {
        return credentialReport.getChannel();
    }

    public Long getShop() {
        return shop;
    }

    public String getDescription() {
        return description;
    }

    public String getCountry() {
        return country;
    }

    public void addCatalog(CatalogReport catalogReport) {
        super.addChildren(catalogReport);
    }

    /**
     * Unchecked cast of the live list, which is valid only while addCatalog is the only source of
     * children.
     */
    public List<CatalogReport> getCatalogs() {
        return (List<CatalogReport>) getChildren();
    }

    @Override
    public Long getInsertions() {
        // Summed over the catalogs on each call: catalogs with 2 and 5 insertions give 7, and none
        // gives 0.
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

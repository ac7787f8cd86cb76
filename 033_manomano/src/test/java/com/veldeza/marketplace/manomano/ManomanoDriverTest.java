/*
 * Writes a one-row semicolon-separated feed into a temporary folder, points the SystemBundle's
 * local exchange file at it with the file protocol, and checks that ManomanoDriver.getListings
 * turns the row into one listing with its sku and quantity.
 */
package com.veldeza.marketplace.manomano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.SystemBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManomanoDriverTest {

    @Test
    void getListingsReadsOldFeedFromLocalExchangeFolder(@TempDir Path dir) throws Exception {
        // One cell per ManomanoColumns constant, indexed by ordinal, so each value lands in the
        // column it is read from; empty strings keep every other column present.
        String[] row = new String[ManomanoColumns.values().length];
        Arrays.fill(row, "");
        row[ManomanoColumns.sku.ordinal()] = "S1";
        row[ManomanoColumns.sku_manufacturer.ordinal()] = "S1";
        row[ManomanoColumns.product_price_vat_inc.ordinal()] = "12.50";
        row[ManomanoColumns.shipping_price_vat_inc.ordinal()] = "0.00";
        row[ManomanoColumns.quantity.ordinal()] = "3";
        // The first line is a header, and expecting exactly one listing means it is not read as
        // data.
        Files.writeString(dir.resolve("feed.csv"), "header\n" + String.join(";", row) + "\n");

        SystemBundle systemBundle = new SystemBundle();
        SystemBundle.URIData local = systemBundle.getExchangeFile().getLocal();
        local.setProtocol("file");
        local.setPath(dir.toString());
        local.setName("feed.csv");
        CredentialBundle credentialBundle = new CredentialBundle();
        credentialBundle.setCredential(new Credential());

        List<ListingBundle> listings = new ManomanoDriver(credentialBundle).getListings(systemBundle, List.of()).getListingBundles();

        assertEquals(1, listings.size());
        assertEquals("S1", listings.get(0).getListing().getSku());
        // The quantity text "3" comes back as the number 3.0.
        assertEquals(3.0, listings.get(0).getListing().getQuantity());
    }
}

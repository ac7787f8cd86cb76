/*
 * Checks FnacDriver.hasListingPreSendErrors on a listing priced 25000. An update gets a capped
 * price and a warning, while an insert is refused with errors.
 */
package com.veldeza.marketplace.fnac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;

import org.junit.jupiter.api.Test;

class FnacDriverTest {

    @Test
    void preSendCapsThePriceOfAnUpdateAndRejectsAnInsert() {
        CredentialBundle credentialBundle = new CredentialBundle();
        credentialBundle.setCredential(new Credential());
        // A bundle holding only an empty Credential is enough to build the driver for these
        // checks.
        FnacDriver driver = new FnacDriver(credentialBundle);

        ListingBundle update = listing("update", 25000.0);
        // For an update the price is lowered to 19999 and only a warning is set, so no error is
        // reported.
        assertFalse(driver.hasListingPreSendErrors(update));
        assertEquals(19999.0, update.getListing().getPrice());
        assertEquals("warning", update.getListing().getMessage_class());

        ListingBundle insert = listing("insert", 25000.0);
        // The same price on an insert is an error, and the listing is marked done. The message
        // also lists the EAN, which the empty Product lacks.
        assertTrue(driver.hasListingPreSendErrors(insert));
        assertEquals("error", insert.getListing().getMessage_class());
        assertEquals("done", insert.getListing().getStatus());
        assertEquals("EAN is required\nprice must be < 20000 \n", insert.getListing().getMessage_content());
    }

    /**
     * Listing with SKU A1 and an empty Product, so the EAN is absent.
     */
    private ListingBundle listing(String action, double price) {
        Listing listing = new Listing();
        listing.setSku("A1");
        listing.setAction(action);
        listing.setPrice(price);
        ListingBundle listingBundle = new ListingBundle();
        listingBundle.setListing(listing);
        listingBundle.setProduct(new Product());
        return listingBundle;
    }
}

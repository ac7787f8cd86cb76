/*
 * Checks how OnbuyDriver.getListingBundle turns an OnBuy listing, plus the products keyed by
 * product_encoded_id, into a ListingBundle, both with and without the product details.
 */
package com.veldeza.marketplace.onbuy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OnbuyDriverTest {

    @Test
    void downloadedListingTakesConditionAndProductDetails() {
        CredentialBundle credentialBundle = new CredentialBundle();
        credentialBundle.setCredential(new Credential());
        OnbuyDriver driver = new OnbuyDriver(credentialBundle);

        JSONObject mpListing = new JSONObject("{\"sku\":\"A1\",\"name\":\"Drill\",\"price\":19.9,\"stock\":3,"
                + "\"product_encoded_id\":\"OPC1\",\"product_listing_condition_id\":2}");
        JSONObject mpProduct = new JSONObject("{\"mpn\":\"M-1\",\"product_codes\":[\"5012345678900\"]}");
        // Condition id 2 gives "refurbished_seller", the EAN comes from the first product code and
        // the listing id from the sku.
        ListingBundle lb = driver.getListingBundle(mpListing, Map.of("OPC1", mpProduct), true);

        assertEquals("refurbished_seller", lb.getProduct().getCondition_code());
        assertEquals("5012345678900", lb.getProduct().getEan());
        assertEquals("A1", lb.getListing().getListing_id());
        assertEquals("none", lb.getListing().getMessage_class());

        // put changes mpListing itself and returns it; with condition id 3 and no product for
        // OPC1, the condition is "new" and the listing is flagged "warning".
        ListingBundle missing = driver.getListingBundle(mpListing.put("product_listing_condition_id", 3), Map.of(), true);
        assertEquals("new", missing.getProduct().getCondition_code());
        assertEquals("warning", missing.getListing().getMessage_class());
    }
}

/*
 * Runs EpriceDriver.uploadProducts in async mode with a single listing, its Mirakl REST service
 * replaced by one whose CSV upload answers with an import id of 42, and checks that the id is
 * stored in the SystemBundle's async session data for later polling.
 */
package com.veldeza.marketplace.eprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.mirakl.MiraklRestService;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EpriceDriverTest {

	@Test
	void productImportIdIsKeptInTheSessionForPolling() throws Exception {
		CredentialBundle credentialBundle = new CredentialBundle();
		credentialBundle.setCredential(new Credential());
		Channel channel = new Channel();
		channel.setLang("it");
		credentialBundle.setChannel(channel);
		// The anonymous subclass answers restPostCsv locally with {"import_id": 42}, so the CSV
		// upload never depends on the given host.
		MiraklRestService restService = new MiraklRestService("https://eprice.example", 5000, 5000, credentialBundle) {
			@Override
			public JSONObject restPostCsv(String endpoint, String csv) {
				return new JSONObject().put("import_id", 42);
			}
		};
		// Overriding getMiraklRestService makes the driver use the stub above instead of building
		// its own service.
		EpriceDriver driver = new EpriceDriver(credentialBundle) {
			@Override
			protected MiraklRestService getMiraklRestService() {
				return restService;
			}
		};
		driver.setAsyncMode(true);

		Product product = new Product();
		product.setEan("8001234567890");
		product.setMpn("M-1");
		product.setBrand("Brand");
		product.setTitle("Drill");
		product.setSku("A1");
		product.setUrl_image1("https://img.example/a1.jpg");
		product.setDescription("A cordless drill with two batteries");
		product.setVat_perc(22.0);
		product.setWeight(1.5);
		product.setLang("it");
		Listing listing = new Listing();
		listing.setChannel_category("1234");
		listing.setVat_perc(22.0);
		ListingBundle listingBundle = new ListingBundle();
		listingBundle.setListing(listing);
		listingBundle.setProduct(product);
		ListingsBundle listingsBundle = new ListingsBundle();
		listingsBundle.setListingBundles(new ArrayList<>());
		listingsBundle.getListingBundles().add(listingBundle);
		SystemBundle systemBundle = new SystemBundle();

		driver.uploadProducts(systemBundle, listingsBundle);

		// The stored value is read back through toString, so the check holds whether the driver
		// saved the id as the number 42 or as the text "42".
		assertEquals("42", new JSONObject(systemBundle.getAsyncSessionData()).get("productsImportId").toString());
	}
}

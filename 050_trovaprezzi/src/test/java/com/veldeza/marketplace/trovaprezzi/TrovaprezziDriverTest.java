/*
 * Checks that applying listing actions through the Trovaprezzi driver rewrites the local feed file
 * in place. The test seeds the file in a temporary directory with a header and two rows, points
 * the system bundle's local exchange file at it, and runs setListingsActions with three listings.
 * It then compares the whole file text and reads back what the driver wrote onto the listings. A
 * row with no listing survives, the deleted SKU's row is gone, and only the stocked insert is
 * appended. The zero-quantity insert is left out of the file and closed with a warning.
 */
package com.veldeza.marketplace.trovaprezzi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.SystemBundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrovaprezziDriverTest {

	/**
	 * The header line the driver is configured with, closed by "<endrecord>" and a newline; the
	 * expected file starts with it unchanged.
	 */
	private static final String HEADER = "Nome|Marca|Descrizione|Prezzo|Codice|Link|Disponibilita|Categorie|Immagine|Spese di spedizione"
			+ "|Codice produttore|EAN|Immagine2|Immagine3|Immagine4|Immagine5|Immagine6|Immagine7|Immagine8|Immagine9|ISBN<endrecord>\n";
	/**
	 * No listing in the bundle names OLD, so its row must come through the rewrite untouched.
	 */
	private static final String OLD = "Vecchio|B|d|1.00|OLD|u|1|c|i|0.00|m|e|||||||||<endrecord>\n";
	/**
	 * Removed by the "delete" listing for GONE.
	 */
	private static final String GONE = "Tolto|B|d|1.00|GONE|u|1|c|i|0.00|m|e|||||||||<endrecord>\n";

	@TempDir
	Path dir;

	@Test
	void listingActionsRewriteTheFeedKeepingTheOtherSkus() throws Exception {
		// The file name must match the one set on the exchange file below, or the driver reads a
		// different file.
		Files.writeString(dir.resolve("trovaprezzi.txt"), HEADER + OLD + GONE);
		SystemBundle systemBundle = new SystemBundle();
		systemBundle.getExchangeFile().getLocal().setPath(dir.toString());
		systemBundle.getExchangeFile().getLocal().setName("trovaprezzi.txt");
		CredentialBundle credentialBundle = new CredentialBundle();
		credentialBundle.setCredential(new Credential());

		ListingsBundle listingsBundle = new ListingsBundle();
		// Order matters: the assertions below address the bundles by index 0 (A1) and 2 (Z0).
		listingsBundle.setListingBundles(List.of(
				listing("A1", "insert", 2.0, "Pentola\ninox"),
				listing("GONE", "delete", 1.0, ""),
				listing("Z0", "insert", 0.0, "")));

		// The default locale is pinned to ROOT so the expected prices "12.50" and "4.90" hold on
		// any machine, and restored in finally so later tests keep theirs.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.ROOT);
		try {
			new TrovaprezziDriver(credentialBundle).setListingsActions(systemBundle, listingsBundle);
		} finally {
			Locale.setDefault(locale);
		}

		// Traced from the helper for A1: title, brand, description with its newline kept, price
		// 12.5 as 12.50, SKU in column index 4, URL plus utm_source, quantity 2, categories Casa
		// and Cucina lowercased and joined by ";", shipping 4.90, MPN, EAN, second image, then
		// empty image and ISBN columns.
		assertEquals(HEADER + OLD
				+ "Pentola A1|Acme|Pentola\ninox|12.50|A1|https://shop.example/p/A1?utm_source=trovaprezzi|2|casa;cucina"
				+ "|https://img.example/A1.jpg|4.90|MPN-A1|8001234567890|https://img.example/A1-2.jpg|||||||"
				+ "|<endrecord>\n",
				Files.readString(dir.resolve("trovaprezzi.txt"), StandardCharsets.UTF_8));
		// Index 2 is Z0, inserted with quantity 0.
		Listing closed = listingsBundle.getListingBundles().get(2).getListing();
		assertEquals("close", closed.getAction());
		assertEquals("warning", closed.getMessage_class());
		// The inserted listing gets its SKU as listing id.
		assertEquals("A1", listingsBundle.getListingBundles().get(0).getListing().getListing_id());
	}

	/**
	 * Every product field is derived from the SKU, so each expected row can be written from the
	 * SKU alone.
	 */
	private ListingBundle listing(String sku, String action, double quantity, String description) {
		Product product = new Product();
		product.setSku(sku);
		product.setTitle("Pentola " + sku);
		product.setBrand("Acme");
		product.setDescription(description);
		product.setPrice1(12.5);
		product.setPrice_shipping1(4.9);
		product.setQuantity(quantity);
		product.setUrl("https://shop.example/p/" + sku);
		product.setUrl_image1("https://img.example/" + sku + ".jpg");
		product.setUrl_image2("https://img.example/" + sku + "-2.jpg");
		product.setMpn("MPN-" + sku);
		product.setEan("8001234567890");
		Shop_category_map shop_category_map = new Shop_category_map();
		shop_category_map.setShop_category1("Casa");
		shop_category_map.setShop_category2("Cucina");
		Listing listing = new Listing();
		listing.setSku(sku);
		listing.setAction(action);
		ListingBundle listingBundle = new ListingBundle();
		listingBundle.setListing(listing);
		listingBundle.setProduct(product);
		listingBundle.setShop_category_map(shop_category_map);
		return listingBundle;
	}
}

/*
 * Turns each listing bundle into one row of a Google Shopping feed, with its values in the order
 * of the header line given to ComparatorDriver. The constructor fixes the tab separator, the
 * headers and SKU column 0. listing2feedLine reads the product, listing and category map of a
 * bundle, builds the 15 values, records them as the listing's payload and returns them.
 */
package com.veldeza.marketplace.googleshopping;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the tab-separated Google Shopping product feed; one value per header column, SKU in
 * column 0.
 */
public class GoogleshoppingDriver extends ComparatorDriver {

	public GoogleshoppingDriver(CredentialBundle credentialBundle) throws Exception {
		super(credentialBundle, new ComparatorFileConfg.Builder()
				.withFeedLineSep("")
				.withFeedFieldSep("\t")
				.withSkuColIdx(0)
				.withFeedHeadersLine("id\ttitle\tdescription\tlink\timage_link\tadditional_image_link\tavailability\tprice\tbrand\tgtin\tmpn\tcondition\tgoogle_product_category\tproduct_type\tshipping\n")
				.build());
	}

	/**
	 * The description sent in the feed: the product's, without HTML and cut to 5000 characters.
	 */
	protected String getProductDescription(Product product) {
		// HTML is stripped before cutting, so the 5000-character cap applies to the remaining
		// text.
		return substring(MpUtils.stripHtml(product.getDescription()), 5000);
	}

	@Override
	protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {
		List<String> ret = new ArrayList<>();
		Product product = listingBundle.getProduct();
		Listing listing = listingBundle.getListing();
		Shop_category_map shop_category_map = listingBundle.getShop_category_map();

		ret.add(listing.getSku()); // ID
		ret.add(escape(substring(product.getTitle(), 150))); // TITLE
		ret.add(escape(getProductDescription(product))); // DESCRIPTION
		ret.add(createProductURL(product)); // LINK
		ret.add(product.getUrl_image1()); // IMAGE LINK
		List<String> images = new ArrayList<>(); // ADDITIONAL IMAGE LINK
		// image2 to image9 go to additional_image_link, comma-joined, while image1 has its own
		// column. Each getter must return non-null, as isEmpty is called on it.
		for (String image : new String[]{product.getUrl_image2(), product.getUrl_image3(), product.getUrl_image4(),
				product.getUrl_image5(), product.getUrl_image6(), product.getUrl_image7(), product.getUrl_image8(),
				product.getUrl_image9()}) {
			if (!image.isEmpty()) {
				images.add(image);
			}
		}
		ret.add(String.join(",", images));
		// A zero or negative quantity is out_of_stock.
		ret.add(product.getQuantity().doubleValue() > 0.0 ? "in_stock" : "out_of_stock"); // AVAILABILITY
		// Price1 with two decimals, a space and the channel's currency code.
		ret.add(String.format("%.2f ", product.getPrice1()) + credentialBundle.getChannel().getCurrency()); // PRICE
		ret.add(product.getBrand()); // BRAND
		// GTIN is the EAN, or the ISBN when the EAN is empty.
		ret.add(!product.getEan().isEmpty() ? product.getEan() : product.getIsbn()); // GTIN
		ret.add(product.getMpn()); // MPN
		// An empty code, "none" or "new" is new; any other code is used.
		if (product.getCondition_code().equals("") || product.getCondition_code().equals("none")
				|| product.getCondition_code().equals("new")) {
			ret.add("new"); // CONDITION
		} else {
			ret.add("used");
		}
		// category3 is appended only when category2 is set, e.g. Home > Lighting > Lamps. The same
		// path fills both category columns.
		String categoryTree = shop_category_map.getShop_category1();
		if (!shop_category_map.getShop_category2().isEmpty()) {
			categoryTree += " > " + shop_category_map.getShop_category2();
			if (!shop_category_map.getShop_category3().isEmpty()) {
				categoryTree += " > " + shop_category_map.getShop_category3();
			}
		}
		ret.add(categoryTree); // GOOGLE PRODUCT CATEGORY
		ret.add(categoryTree); // PRODUCT TYPE
		// "COUNTRY:::price currency", e.g. "IT:::4.90 EUR"
		ret.add(credentialBundle.getChannel().getCountry2().toUpperCase() + ":::"
				+ String.format("%.2f ", product.getPrice_shipping1()) + credentialBundle.getChannel().getCurrency()); // SHIPPING

		// The values are also saved as the listing's payload, joined with a pipe.
		saveListingPayloadRequest(listing, String.join("|", ret));

		return ret;
	}

	/**
	 * Escapes CR, LF and tab as backslash sequences, so a title or description can neither end the
	 * record nor add a column.
	 */
	private String escape(String text) {
		return text.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}
}

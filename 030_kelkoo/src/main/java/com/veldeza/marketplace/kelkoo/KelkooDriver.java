/*
 * Generates tab-separated offer feed rows for a price-comparison channel. The constructor
 * configures the parent with a tab field separator, an empty line separator, the SKU in column 0
 * and a 14-column header line. For each ListingBundle, listing2feedLine first sets the listing's
 * URL, then builds 14 values in header order and stores a pipe-joined copy through
 * saveListingPayloadRequest before returning them.
 */
package com.veldeza.marketplace.kelkoo;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The order of the ret.add calls in listing2feedLine must match the column order of this header
 * string.
 */
public class KelkooDriver extends ComparatorDriver {

    public KelkooDriver(CredentialBundle credentialBundle) throws Exception {
        super(
                credentialBundle,
                new ComparatorFileConfg.Builder()
                        .withFeedLineSep("")
                        .withFeedFieldSep("\t")
                        .withSkuColIdx(0)
                        .withFeedHeadersLine("offer-id\ttitle\tproduct-url\tprice\tbrand\tdescription\timage-url\tmerchant-category\tean\tavailability\tdelivery-cost\tmpn\tsku\tcurrency\n")
                        .build());
    }

    @Override
    protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {
        List<String> ret = new ArrayList<>();
        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        setListingUrl(listingBundle);

        String categoryTree;
        ret.add(listing.getSku());
        // CR, LF and tab become literal backslash sequences so a title cannot split the row or
        // shift its columns.
        ret.add(product.getTitle().replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t"));
        ret.add(createProductURL(product));
        ret.add(String.format("%.2f", product.getPrice1()));
        ret.add(product.getBrand());
        ret.add(product.getDescription().replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t"));
        ret.add(product.getUrl_image1());
        // The category path stops at the first empty level: levels "A", "B", "" give "A > B", and
        // an empty level 2 hides level 3.
        categoryTree = shop_category_map.getShop_category1();
        if (!shop_category_map.getShop_category2().isEmpty()) {
            categoryTree += " > " + shop_category_map.getShop_category2();
            if (!shop_category_map.getShop_category3().isEmpty()) {
                categoryTree += " > " + shop_category_map.getShop_category3();
            }
        }
        ret.add(categoryTree);
        // EAN is preferred, then ISBN; an empty string still fills the column so later values keep
        // their positions.
        if (!product.getEan().isEmpty()) {
            ret.add(product.getEan());
        } else if (!product.getIsbn().isEmpty()) {
            ret.add(product.getIsbn());
        } else {
            ret.add("");
        }
        // A positive quantity is written as "1" and zero or a negative quantity as "6".
        ret.add(product.getQuantity().doubleValue() > 0.0 ? "1" : "6");
        ret.add(String.format("%.2f", product.getPrice_shipping1()));
        ret.add(product.getMpn());
        ret.add(product.getSku());
        ret.add(credentialBundle.getChannel().getCurrency());

        // The saved payload uses "|" between values instead of the feed's tab separator.
        saveListingPayloadRequest(listing, String.join("|", ret));

        return ret;
    }

    private void setListingUrl(ListingBundle listingBundle) throws Exception {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();

        // Any exception during encoding is swallowed, so the listing keeps whatever URL it had
        // before.
        try {
            listing.setUrl("http://www.kelkoo.it/ss-" + URLEncoder.encode(product.getTitle(), StandardCharsets.UTF_8.toString()) + ".html");
        } catch (Exception e) {
        }
    }
}

/*
 * Builds the product feed rows for the Cliccaprezzi comparator. The constructor configures the
 * shared comparator base with ";" as the field separator, the SKU in column 0, and a fixed
 * 13-column header. For each listing bundle, listing2feedLine first sets the listing's URL from
 * its EAN. It then returns the field values in header order and stores them, joined, as the
 * listing's payload request.
 */
package com.veldeza.marketplace.cliccaprezzi;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.util.ArrayList;
import java.util.List;

public class CliccaprezziDriver extends ComparatorDriver {

    public CliccaprezziDriver(CredentialBundle credential) throws Exception {
        super(credential, (new ComparatorFileConfg.Builder()
                .withFeedLineSep("")
                .withFeedFieldSep(";")
                .withSkuColIdx(0)
                .withFeedHeadersLine("id prodotto;modello prodotto;titolo;descrizione;marca;link al prodotto;link immagine prodotto;categorie prodotto;costi spedizione;quantità;prezzo;prezzo offerta;Ean\n")
        ).build());
    }

    @Override
    protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {
        List<String> ret = new ArrayList<>();

        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        setListingUrl(listingBundle);

        ret.add(listing.getSku());
        ret.add(product.getMpn());
        // Carriage returns, newlines and tabs become the two-character escapes \r, \n and \t, so
        // the title travels as one line of text.
        ret.add(product.getTitle()
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")
        );
        ret.add(product.getDescription()
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")
        );
        ret.add(product.getBrand());
        ret.add(createProductURL(product));
        ret.add(product.getUrl_image1());

        // Category 2 is appended only if non-empty, and category 3 only if category 2 was also
        // appended; for example "Casa", "Cucina", "" gives "casa;cucina".
        String categoryTree = shop_category_map.getShop_category1();
        if (!shop_category_map.getShop_category2().isEmpty()) {
            categoryTree += ";" + shop_category_map.getShop_category2();
            if (!shop_category_map.getShop_category3().isEmpty()) {
                categoryTree += ";" + shop_category_map.getShop_category3();
            }
        }
        ret.add(categoryTree.toLowerCase());
        ret.add(String.format("%.2f", product.getPrice_shipping1()));
        // Quantity is printed with no decimals, so 5.0 becomes "5".
        ret.add(String.format("%.0f", product.getQuantity()));
        ret.add(String.format("%.2f", product.getPrice1()));
        // The same price1 value fills both the price and offer-price columns.
        ret.add(String.format("%.2f", product.getPrice1()));
        ret.add(product.getEan());
        // The stored copy is joined with "|", not with the feed's ";".
        saveListingPayloadRequest(listing, String.join("|", ret));
        return ret;
    }

    /**
     * Leaves the listing's URL unchanged when the EAN is empty.
     */
    private void setListingUrl(ListingBundle listingBundle) throws Exception {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        if (!product.getEan().isEmpty()) {
            // Sample URL https://www.cliccaprezzi.it/ricerca-prezzi/5900495284246
            listing.setUrl("https://www.cliccaprezzi.it/ricerca-prezzi/" + product.getEan());
        }
    }
}

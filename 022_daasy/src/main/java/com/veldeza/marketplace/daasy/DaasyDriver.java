/*
 * Turns one listing bundle into a row for a pipe-separated product feed, with fields in the same
 * order as the header line passed to the parent constructor. listing2feedLine first sets the
 * listing's search URL, then builds the fields, stores the joined row as the listing's payload and
 * returns the field list.
 */
package com.veldeza.marketplace.daasy;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.util.ArrayList;
import java.util.List;

public class DaasyDriver extends ComparatorDriver {
    public DaasyDriver(CredentialBundle credentialBundle) throws Exception {
        // SKU column index 3 is zero-based and points at the SKU field added fourth in
        // listing2feedLine, so header order and field order must change together.
        super(credentialBundle, new ComparatorFileConfg.Builder()
                .withFeedLineSep("")
                .withFeedFieldSep("|")
                .withSkuColIdx(3)
                .withFeedHeadersLine("categorie" +
                "|marca" +
                "|titolo" +
                "|codice" +
                "|descrizione" +
                "|prezzo" +
                "|link" +
                "|quantita" +
                "|spesespedizione" +
                "|giorni_spedizione" +
                "|foto" +
                "|ean\n"
                )
                .build()
        );
    }

    @Override
    protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {
        List<String> ret = new ArrayList<>();
        Product pr = listingBundle.getProduct();
        Listing l = listingBundle.getListing();
        Shop_category_map sm = listingBundle.getShop_category_map();

        /*
        Cat1, cat2, cat3 will be concatenated in a single categorie string like:
        Cat1;cat2;cat3
         */

        this.setListingUrl(listingBundle);

        // Category 3 is appended only when category 2 is non-empty, so "A","","C" yields "A",
        // while "A","B","C" yields "A;B;C".
        String catTree = sm.getShop_category1();

        if(!sm.getShop_category2().isEmpty()) {
            catTree += ";"+ sm.getShop_category2();
            if(!sm.getShop_category3().isEmpty())
                catTree += ";"+ sm.getShop_category3();
        }

        ret.add(catTree);
        ret.add(pr.getBrand());


        ret.add(pr.getTitle());
        ret.add(l.getSku());
        ret.add(pr.getDescription());
        // Two decimals, e.g. 12.5 becomes "12.50"; the decimal separator follows the default
        // locale.
        ret.add(String.format("%.2f", pr.getPrice1()));
        ret.add(this.createProductURL(pr));
        // Quantity is rounded to a whole number, e.g. 3.0 becomes "3".
        ret.add(String.format("%.0f",pr.getQuantity()));
        ret.add(String.format("%.2f", pr.getPrice_shipping1()));
        // The shipping-days column is left blank but still added, which keeps the image and EAN
        // fields in their header positions.
        ret.add("");
        ret.add(pr.getUrl_image1());

        // EAN if not empty, otherwise check ISBN
        if(!pr.getEan().isEmpty())
            ret.add(pr.getEan());
        else if(!pr.getIsbn().isEmpty())
            ret.add(pr.getIsbn());
        else
            ret.add("");

        // Uses the same "|" separator as the feed.
        this.saveListingPayloadRequest(l, String.join("|", ret));
        return ret;
    }

    /**
     * Builds a search URL from the EAN, or from the ISBN when the EAN is empty; if both are empty,
     * the listing URL is left unchanged.
     */
    private void setListingUrl(ListingBundle listingBundle) throws Exception {
        Listing l = listingBundle.getListing();
        Product pr = listingBundle.getProduct();

        if(!pr.getEan().isEmpty())
            l.setUrl("http://www.daasy.it/search2?q=" + pr.getEan());
        else if(!pr.getIsbn().isEmpty())
            l.setUrl("http://www.daasy.it/search2?q=" + pr.getIsbn());

    }
}

/*
 * Builds one pipe-separated feed row per listing for a price-comparison channel. The constructor
 * configures the inherited comparator driver with a "|" field separator, the SKU in column 0 and
 * an 18-column header row. listing2feedLine first stamps the listing URL from the EAN, then adds
 * values from the bundle's product, listing and category map in header order, and stores the
 * joined row as the listing's payload request.
 */
package com.veldeza.marketplace.bestshopping;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.util.ArrayList;
import java.util.List;

public class BestshoppingDriver extends ComparatorDriver{

    public BestshoppingDriver(CredentialBundle credentialBundle) throws Exception {
        // Each value that listing2feedLine adds maps by position to a header column, so adding or
        // reordering a column here needs the same change there.
        super(credentialBundle, new ComparatorFileConfg.Builder().withFeedLineSep("")
                .withFeedFieldSep("|")
                .withSkuColIdx(0)
                .withFeedHeadersLine("ID|CODE|EAN|NAME|DESCRIPTION|BRAND|CATEGORY|PRICE|SALE|AVAILABLE|URL|IMAGE|SHIPPING|CURRENCY|DELIVERY|CHARGES|TECHNICAL|VISIBLE\n")
                .build());
    }

    @Override
    protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {
        List<String> ret = new ArrayList<>();

        Product product=listingBundle.getProduct();
        Listing listing=listingBundle.getListing();
        Shop_category_map shop_category_map=listingBundle.getShop_category_map();

        // Runs before the row is built and changes the listing itself; when the EAN is missing or
        // empty, the listing keeps its previous URL.
        setListingUrl(listingBundle);

        //SKU
        ret.add(listing.getSku());
        //CODE
        ret.add(product.getMpn());
        //EAN
        ret.add(product.getEan());
        //Name
        ret.add(product.getTitle());
        //Description
        ret.add(product.getDescription());
        //Brand
        ret.add(product.getBrand());
        // A level is appended only if the one above it is non-empty: "Casa", "Cucina", "" gives
        // "Casa > Cucina", while "Casa", "", "Pentole" gives just "Casa".
        String categoryTree=shop_category_map.getShop_category1();
        if (!shop_category_map.getShop_category2().isEmpty()){
            categoryTree+=" > "+shop_category_map.getShop_category2();
            if (!shop_category_map.getShop_category3().isEmpty()){
                categoryTree+=" > "+shop_category_map.getShop_category3();
            }
        }
        //Categoria
        ret.add(categoryTree);
        //Price
        ret.add(String.format("%.2f", product.getPrice1()));
        //SALE
        ret.add("1");
        //AVAILABLE
        ret.add(String.format("%.0f", product.getQuantity()));
        //url
        ret.add(createProductURL(product));
        //Image
        ret.add(product.getUrl_image1());
        //SHipping
        ret.add(String.format("%.2f", product.getPrice_shipping1()));
        //Currency
        ret.add(credentialBundle.getChannel().getCurrency());
        //Delivery
        ret.add("Vedi Sito");
        //CHARGES
        ret.add("0");
        //TECHNICAL
        ret.add("");
        //VISIBLE
        ret.add("1");

        // Joins with the same "|" separator as the feed, so the saved payload mirrors the emitted
        // row.
        saveListingPayloadRequest(listing, String.join("|", ret));

        return ret;
    }

    //setta l'url del listino.
    private void setListingUrl(ListingBundle listingBundle) throws Exception {
        Listing listing=listingBundle.getListing();
        Product product=listingBundle.getProduct();
        // The product and EAN null checks come first, so the search URL is never built from a
        // missing code.
        if(null != product && product.getEan() != null && !product.getEan().isEmpty()) {
            listing.setUrl("https://prezzi.bestshopping.com/cerca/" + product.getEan());
        }
    }

    
}

/*
 * Turns each listing bundle into one pipe-separated line for a price-comparison feed. The
 * constructor gives the parent comparator driver its format: "|" between fields, an empty line
 * separator and header, and the SKU in column 4. listing2feedLine first sets the listing URL from
 * the EAN, then adds eleven fields in a fixed order, saves the joined line as the listing's
 * payload and returns the field list.
 */
package com.veldeza.marketplace.shopmania;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.util.ArrayList;
import java.util.List;

public class ShopmaniaDriver extends ComparatorDriver {


    public ShopmaniaDriver(CredentialBundle bundle) throws Exception {
        // Column index 4 is where listing2feedLine puts the SKU (after title, brand, description
        // and price), so reordering those fields means changing this index.
        super(bundle, new ComparatorFileConfg.Builder()
                .withFeedLineSep("")
                .withFeedFieldSep("|")
                .withSkuColIdx(4)
                .withFeedHeadersLine("")
                .build());
    }

    @Override
    protected List<String> listing2feedLine(ListingBundle bundle) throws Exception {
        List<String> ret = new ArrayList<String>();
        Product product = bundle.getProduct();
        Listing listing = bundle.getListing();
        Shop_category_map shop_category_map = bundle.getShop_category_map();
        //Creating Listing URL
        setListingUrl(bundle);
        ret.add(product.getTitle());
        ret.add(product.getBrand());
        ret.add(product.getDescription());
        // Prices keep two decimals (12.5 becomes "12.50"), and quantity is rounded to a whole
        // number (3.0 becomes "3").
        ret.add(String.format("%.2f", product.getPrice1()));
        ret.add(listing.getSku());
        ret.add(createProductURL(product));
        ret.add(String.format("%.0f",product.getQuantity()));
        // Category levels are joined with ";", and level three is added only after a non-empty
        // level two; for example, Home, Kitchen and an empty third level give "Home;Kitchen".
        String categoryTree = shop_category_map.getShop_category1();
        if(!shop_category_map.getShop_category2().isEmpty()) {
            categoryTree += ";"+shop_category_map.getShop_category2();
            if(!shop_category_map.getShop_category3().isEmpty()) {
                categoryTree += ";" + shop_category_map.getShop_category3();
            }
        }
        ret.add(categoryTree);
        ret.add(product.getUrl_image1());
        ret.add(String.format("%.2f", product.getPrice_shipping1()));
        // EAN wins over ISBN, and the empty-string fallback keeps every line at eleven fields.
        if(!product.getEan().isEmpty()) {
            ret.add(product.getEan());
        }else if (!product.getIsbn().isEmpty()) {
            ret.add(product.getIsbn());
        }else{
            ret.add("");
        }
        saveListingPayloadRequest(bundle.getListing(), String.join("|",ret));

        return ret;
    }

    /**
     * Without an EAN, the listing's URL is left as it was.
     */
    private void setListingUrl(ListingBundle bundle) throws Exception {
        Listing listing = bundle.getListing();
        Product product = bundle.getProduct();
        if(!product.getEan().isEmpty()){
            listing.setUrl("https://www.shopmania.it/shopping/?p="+product.getEan());
        }

    }


}

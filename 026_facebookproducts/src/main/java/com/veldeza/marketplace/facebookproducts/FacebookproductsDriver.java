/*
 * Builds a tab-separated product feed with one row per listing, under a fixed 19-column header.
 * The constructor gives the comparator base class its file layout: tab-separated fields, double
 * quotes as both text delimiter and escape character, and the SKU in column 0. listing2feedLine
 * reads the product, the listing and the shop category mapping from a ListingBundle. It turns them
 * into column values in header order, and it stores the pipe-joined row against the listing before
 * returning the list.
 */
package com.veldeza.marketplace.facebookproducts;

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

public class FacebookproductsDriver extends ComparatorDriver{

    public FacebookproductsDriver(CredentialBundle credentialBundle) throws Exception {
        super(credentialBundle, new ComparatorFileConfg.Builder()
                .withFeedLineSep("")
                .withFeedFieldSep("\t")
                .withSkuColIdx(0)
                .withFeedTextFieldDelimiter("\"")
                .withFeedEscapeChar("\"")
                .withFeedHeadersLine("id\ttitle\tdescription\tgoogle_product_category\tproduct_type\tlink\timage_link\tcondition\tavailability\tprice\tgtin\tbrand\tmpn\titem_group_id\tgender\tage_group\tcolor\tsize\tshipping\n")
                .build()
        );
    }



    /**
     * Values are added in the same order as the header columns, so inserting or removing an add
     * shifts every later column.
     */
    protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {
        List<String> ret = new ArrayList<String>();
        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        ret.add(listing.getSku()); // ID
        ret.add(substring(product.getTitle(), 100)); // TITLE
        // The description is truncated to 5000 characters before escaping, so escaped text can run
        // longer. CRLF is replaced before LF, because otherwise the CR would stay raw.
        ret.add(substring(MpUtils.stripHtml(product.getDescription()), 5000).replace("\r\n","\\r\\n").replace("\n","\\n").replace("\t","\\t")); // DESCRIPTION
        // Example: categories "Home", "Kitchen" and "" give "Home > Kitchen". Level three is only
        // checked when level two is non-empty.
        String categoryTree = shop_category_map.getShop_category1(); // GOOGLE PRODUCT CATEGORY
        if (! shop_category_map.getShop_category2().isEmpty()) {
            categoryTree += " > " + shop_category_map.getShop_category2();
            if (! shop_category_map.getShop_category3().isEmpty()) {
                categoryTree += " > " + shop_category_map.getShop_category3();
            }
        }
        ret.add(categoryTree);
        // The same tree fills both the Google category column and the product type column.
        ret.add(categoryTree); // PRODUCT TYPE
        ret.add(createProductURL(product)); // LINK
        ret.add(product.getUrl_image1()); // IMAGE LINK
        // An empty code, "none" or "new" gives "new", and every other code gives "used".
        if (product.getCondition_code().equals("")               // default condition code = new
                || product.getCondition_code().equals("none")
                || product.getCondition_code().equals("new")) {
            ret.add("new"); // CONDITION
        } else {
            ret.add("used");
        }
        // A quantity of zero or less gives "out of stock".
        if (product.getQuantity().doubleValue() > 0.0) {                            // check availability
            ret.add("in stock"); // AVAILABILITY
        } else {
            ret.add("out of stock"); // AVAILABILITY
        }
        // A positive listing price wins; otherwise product price1 is used. For example, a listing
        // price of 0 and price1 12.5 with currency EUR give "12.50 EUR", because the format's
        // trailing space separates the amount from the currency.
        ret.add(String.format("%.2f ",listing.getPrice().doubleValue() > 0.0 ? listing.getPrice() : product.getPrice1())+credentialBundle.getChannel().getCurrency()); // PRICE
        // When both EAN and ISBN are empty, the product SKU is used.
        if (! product.getEan().isEmpty()) {                                           // GTIN (EAN or ISBN)
            ret.add(product.getEan()); // GTIN
        } else if (! product.getIsbn().isEmpty()) {
            ret.add(product.getIsbn());
        } else {
            ret.add(product.getSku());
        }
        ret.add(product.getBrand()); // BRAND
        ret.add(product.getMpn()); // MPN
        ret.add(""); // ITEM GROUP ID
        ret.add(""); // GENDER
        ret.add(""); // AGE GROUP
        ret.add(""); // COLOR
        ret.add(""); // SIZE
        // Example: country "de", shipping 4.9 and currency EUR give "DE:::4.90 EUR".
        String shipping = credentialBundle.getChannel().getCountry2().toUpperCase() + ":::" // SHIPPING
                +String.format("%.2f ",product.getPrice_shipping1())+credentialBundle.getChannel().getCurrency();
        ret.add(shipping);
        // registered into outgoing listing
        this.saveListingPayloadRequest(listing,String.join("|", ret));
        return ret;
    }


}

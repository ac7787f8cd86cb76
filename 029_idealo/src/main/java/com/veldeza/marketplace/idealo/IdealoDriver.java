/*
 * Turns each listing bundle into one tab-separated row of an idealo offer feed, with its 12 values
 * in the order of the header line given to ComparatorDriver. listing2feedLine takes the product,
 * listing and category map from the bundle, escapes the free-text fields, records the row as the
 * listing's payload and returns it.
 */
package com.veldeza.marketplace.idealo;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the tab-separated idealo offer feed; one value per header column, SKU in column 0.
 */
public class IdealoDriver extends ComparatorDriver {

    public IdealoDriver(CredentialBundle credentialBundle) throws Exception {
        super(credentialBundle, new ComparatorFileConfg.Builder()
                .withFeedLineSep("")
                .withFeedFieldSep("\t")
                .withSkuColIdx(0)
                .withFeedHeadersLine("sku\ttitle\tbrand\tcategoryPath\turl\tprice\tdescription\timageUrls\teans\thans\tdeliveryTime\tdeliveryCosts\n")
                .build());
    }

    @Override
    protected List<String> listing2feedLine(ListingBundle listingBundle) throws Exception {
        List<String> ret = new ArrayList<>();
        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        ret.add(listing.getSku());
        // CR, LF and tab are escaped so a text field can neither split the record nor shift columns.
        ret.add(escape(product.getTitle()));
        ret.add(product.getBrand());
        // category3 is added only when category2 is set, e.g. Home > Lighting > Lamps.
        String categoryTree = shop_category_map.getShop_category1();
        if (!shop_category_map.getShop_category2().isEmpty()) {
            categoryTree += " > " + shop_category_map.getShop_category2();
            if (!shop_category_map.getShop_category3().isEmpty()) {
                categoryTree += " > " + shop_category_map.getShop_category3();
            }
        }
        ret.add(categoryTree);
        ret.add(createProductURL(product));
        // Two decimals, with no currency sign.
        ret.add(String.format("%.2f", product.getPrice1()));
        // The description is neither stripped of HTML nor cut, only escaped.
        ret.add(escape(product.getDescription()));
        // All non-empty images, joined with ";".
        List<String> images = new ArrayList<>();
        // All nine image URLs are included, image1 among them. Each getter must return non-null,
        // as isEmpty is called on it.
        for (String image : new String[]{product.getUrl_image1(), product.getUrl_image2(), product.getUrl_image3(),
                product.getUrl_image4(), product.getUrl_image5(), product.getUrl_image6(), product.getUrl_image7(),
                product.getUrl_image8(), product.getUrl_image9()}) {
            if (!image.isEmpty()) {
                images.add(image);
            }
        }
        ret.add(String.join(";", images));
        // The eans column takes the EAN, or the ISBN when the EAN is empty.
        if (!product.getEan().isEmpty()) {
            ret.add(product.getEan());
        } else {
            ret.add(product.getIsbn());
        }
        // The MPN fills the hans column.
        ret.add(product.getMpn());
        // Zero or negative delivery days leave deliveryTime empty.
        ret.add(product.getDelivery_days() > 0 ? product.getDelivery_days().toString() : "");
        // deliveryCosts is the first shipping price, with two decimals.
        ret.add(String.format("%.2f", product.getPrice_shipping1()));

        // Saved as the listing's payload, joined with a pipe.
        saveListingPayloadRequest(listing, String.join("|", ret));

        return ret;
    }

    /**
     * Turns CR, LF and tab into the two-character sequences \r, \n and \t.
     */
    private String escape(String text) {
        return text.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }
}

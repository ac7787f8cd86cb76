/*
 * Builds one pipe-separated row per listing for a comparator feed, on top of ComparatorDriver,
 * which gets the separators, SKU column index and header row from the constructor.
 * listing2feedLine first sets the listing's search URL, then adds twelve values in the header's
 * column order and saves the joined row against the listing.
 */
package com.veldeza.marketplace.pagomeno;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

import java.util.ArrayList;
import java.util.List;

public class PagomenoDriver extends ComparatorDriver {

   public PagomenoDriver(final CredentialBundle credentialBundle) throws Exception {
      super(
         credentialBundle,
         new ComparatorFileConfg.Builder()
             .withFeedLineSep("")
             .withFeedFieldSep("|")
             .withSkuColIdx(1)
             .withFeedHeadersLine("Product-name|Your-item-number|category|price-including-gst|Product-URL|" +
                 "manufacturer|manufacturer-SKU|shipping|image-URL|stock-status|MPN|EAN-GTIN\n")
             .build()
      );
   }


   @Override protected List<String> listing2feedLine(final ListingBundle listingBundle)
   throws Exception
   {
      List<String> ret = new ArrayList<>();

      Product product = listingBundle.getProduct();
      Listing listing = listingBundle.getListing();
      Shop_category_map shop_category_map = listingBundle.getShop_category_map();

      // This only changes the listing's URL; the row itself carries the product URL instead.
      setListingUrl(listingBundle);
      ret.add(product.getTitle());
      ret.add(listing.getSku());
      // Levels are joined with " > ", and level 3 is read only when level 2 is non-empty; for
      // example "Casa", "Cucina", "" gives "Casa > Cucina".
      String categoryTree = shop_category_map.getShop_category1();
      if (!shop_category_map.getShop_category2().isEmpty()) {
         categoryTree += (" > " + shop_category_map.getShop_category2());
         if (!shop_category_map.getShop_category3().isEmpty()) {
            categoryTree += (" > " + shop_category_map.getShop_category3());
         }
      }
      ret.add(categoryTree);
      // String.format uses the JVM default locale, so the decimal separator follows it.
      ret.add(String.format("%.2f", product.getPrice1()));
      ret.add(createProductURL(product));
      ret.add(product.getBrand());
      ret.add(product.getSku());
      ret.add(String.format("%.2f", product.getPrice_shipping1()));
      ret.add(product.getUrl_image1());
      // The stock-status column gets the quantity as a whole number, for example 3.0 becomes "3".
      ret.add(String.format("%.0f", product.getQuantity()));
      ret.add(product.getMpn());
      // EAN is preferred, then ISBN, and an empty value keeps the row at twelve fields.
      if (!product.getEan().isEmpty()) {
          ret.add(product.getEan());
      } else if (!product.getIsbn().isEmpty()) {
          ret.add(product.getIsbn());
      } else {
          ret.add("");
      }
      saveListingPayloadRequest(listing, String.join("|", ret));
      
      return ret;
   }

    /**
     * When both EAN and ISBN are empty, the listing URL is left unchanged.
     */
    private void setListingUrl(ListingBundle listingBundle) throws Exception
    {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        if (!product.getEan().isEmpty()) {
            listing.setUrl("https://pagomeno.it/#rparams=ss=" + product.getEan());
        } else if (!product.getIsbn().isEmpty()) {
            listing.setUrl("https://pagomeno.it/#rparams=ss=" + product.getIsbn());
        }
    }

}

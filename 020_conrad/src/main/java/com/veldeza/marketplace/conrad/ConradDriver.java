/*
 * Adapts the Mirakl marketplace driver to one channel. The constructor reads reverse-charge and
 * warehouse defaults from the credential's extra info and forces orders to B2B. Listings are
 * validated before sending, then each bundle becomes one offer CSV row whose columns follow the
 * header list in order. Category import drops one branch of the tree.
 */
package com.veldeza.marketplace.conrad;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.mirakl.MiraklDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConradDriver extends MiraklDriver {
  private static final Logger logger = LoggerFactory.getLogger(ConradDriver.class);

  private String reversecharge;
  private String warehouse;

  public ConradDriver(CredentialBundle credentialBundle) {
    super(credentialBundle, credentialBundle.getChannel().getChannel_code());
    forceOrderB2B = true;
    // Preset so that, if the extra info fails to parse, reverse charge stays "true" and warehouse
    // stays null; a parsed object that lacks the keys gives "false" and "1" instead.
    reversecharge = "true";
    try {
      JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
      reversecharge = credentialExtraInfo.optString("reversecharge", "false");
      warehouse = credentialExtraInfo.optString("warehouse", "1");
    }
    catch (RuntimeException ex) {
      // Parse errors are only logged, so construction still succeeds.
      logger.error("error while parsing credential.extrainfo for {}", credentialBundle.getCredential().getId(), ex);
    }
  }

  public static Boolean isCreateProductOnOfferErrorSupported() throws Exception {
    return false;
  }

  @Override
  protected String buildListingUrl(Listing listing, Product product) {
    // The public link is an EAN search, so a product with only an ISBN gets an empty URL.
    if (product.getEan().isEmpty())
      return "";
    else
      return "https://www.conrad.com/buscar/?query=" + product.getEan();
  }

  @Override
  protected Optional<String> validateListingForSetListing(ListingBundle listingBundle) {
    List<String> errorMessages = new ArrayList<>();
    Listing listing = listingBundle.getListing();
    // Listings already marked done skip all checks.
    if ("done".equals(listing.getStatus()))
      return Optional.empty();
    Product product = listingBundle.getProduct();

    if (listing.getSku().isEmpty())
      errorMessages.add("listing SKU is required");

    // Price and product-id checks apply only to insert and update; close and delete need just a
    // SKU.
    if (listing.getAction().equals("insert") || listing.getAction().equals("update")) {
      if (listing.getPrice() <= 0)
        errorMessages.add("listing price is required");
      if (product.getEan().isEmpty() && product.getIsbn().isEmpty())
        errorMessages.add("product id (EAN|ISBN) is required");

      // An EAN must be digits only, with at most 13 of them: "4006381333931" passes, while
      // "40063-81" fails. ISBNs get no format check.
      if (!product.getEan().isEmpty() && (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+")))
        errorMessages.add("product EAN malformed");

    }

    // All failures are returned together, one per line, rather than stopping at the first.
    if (errorMessages.size() > 0) {
      String errorMessage = Joiner.on("\n").join(errorMessages);
      return Optional.of(errorMessage);
    }

    return Optional.empty();
  }

  @Override
  protected List<String> getListingImportCsvHeaders() {
    // The order here must match the order of values added in getListingImportCsvRow.
    List<String> res = new ArrayList<>();
    res.add("sku");
    res.add("product-id");
    res.add("product-id-type");
    res.add("price");
    res.add("quantity");
    res.add("state");
    res.add("logistic-class");
    res.add("update-delete");
    res.add("reversecharge");
    res.add("warehouse");
    return res;
  }

  @Override
  protected List<String> getListingImportCsvRow(ListingBundle listingBundle, Map<String, String> mapCountries_iso_2)
          throws Exception {
    List<String> res = new ArrayList<>();
    Listing listing = listingBundle.getListing();
    Product product = listingBundle.getProduct();
    ShippingSetting shippingSetting = listingBundle.getShippingSetting();
    setListingUrl(listingBundle);

    res.add(listing.getSku());

    // EAN is preferred over ISBN, and the next column names whichever one was chosen.
    res.add(!product.getEan().isEmpty() ? product.getEan() : product.getIsbn());

    res.add(!product.getEan().isEmpty() ? "EAN" : "ISBN");

    new ListingToBePublished(listing, product);

    res.add(listing.getPrice().toString());

    // Close and delete send quantity 0, which empties the offer's stock.
    res.add((listing.getAction().equals("close") || listing.getAction().equals("delete")) ? "0" : listing.getQuantity().toString());

    res.add("11"); // product state

    String logisticClass;
    // Only the first shipping detail's code is used; with no details the column is empty.
    if (null != shippingSetting && shippingSetting.getDetails() != null && !shippingSetting.getDetails().isEmpty())
      logisticClass = shippingSetting.getDetails().get(0).getShipping_code();
    else
      logisticClass = "";
    res.add(logisticClass);


    // Yields "UPDATE" for insert and update, and "DELETE" for close and delete.
    res.add(!(listing.getAction().equals("close") || listing.getAction().equals("delete")) ? "update".toUpperCase() : "delete".toUpperCase());

    res.add(reversecharge);

    // A warehouse set on the product overrides the credential default.
    if (Strings.isNullOrEmpty(product.getWarehouse())) {
      res.add(warehouse);
    }
    else {
      res.add(product.getWarehouse());
    }

    return res;
  }

  public static boolean isGetChannelCategoriesSupported() {
    return true;
  }

  @Override
  protected boolean acceptCategory(Channel_category category) {
    // Drops every category whose path id starts with the first tree's id followed by
    // ":Mirakl.99:".
    return !category.getPath_id().startsWith(MP_1ST_CATEGORY_TREE_ID + ":Mirakl.99:");
  }
}

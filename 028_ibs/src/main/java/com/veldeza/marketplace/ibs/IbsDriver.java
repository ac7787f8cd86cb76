/*
 * Adapts the shared Mirakl driver to the IBS marketplace. It picks the sandbox or production API
 * host from the credential context and supplies the delivery-day choices, batch size and condition
 * codes. It also turns a bundle of listings into a semicolon-separated offers CSV, posts it to the
 * offers import endpoint and returns the import id from the response.
 */
package com.veldeza.marketplace.ibs;

import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.mirakl.MiraklCommonDriver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

public class IbsDriver extends MiraklCommonDriver {

    /**
     * Any context other than exactly "sandbox" selects the production host. The comparison is
     * case-sensitive, and a null context would throw a NullPointerException.
     */
    private static final Function<Credential, String> apiServerFunction = credential -> {
        if (credential.getContext().equals("sandbox")) {
            return "https://ibs-dev.mirakl.net";
        } else {
            return "https://ibs-prod.mirakl.net";
        }
    };

    public IbsDriver(CredentialBundle credentialBundle) throws Exception {
        super(credentialBundle, getApiServerFunction("Ibs", apiServerFunction));
    }

    protected String getBaseListingUrl() {
        if (credentialBundle.credential.getContext().equals("sandbox")) {
            return "https://www.ibs.it/search/?query=";
        } else {
            return "https://www.ibs.it/search/?query=";
        }
    }


    public List<Integer> getDeliveryDays() throws Exception {
        // Eighteen choices: every day from 0 to 15, then 20 and 30.
        Integer[] days = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 30};
        return Arrays.asList(days);
    }
    
    /**
     * Being static, this value can be read without building a driver or a credential bundle.
     */
    public static Integer getPreferredListingBatchSize() throws Exception {
        return 2000;
    }


    public String getStateCode(ListingToBePublished listingToBePublished) {
        // The map is rebuilt on each call. Both refurbished codes share state "10", and "used" and
        // "used_fairly_good" share "4".
        Map<String, String> conditionCodeMap = new HashMap<>();
        conditionCodeMap.put("used", "4");
        conditionCodeMap.put("refurbished_seller", "10");
        conditionCodeMap.put("refurbished_manufacturer", "10");
        conditionCodeMap.put("like_new", "1");
        conditionCodeMap.put("used_very_good", "2");
        conditionCodeMap.put("used_good", "3");
        conditionCodeMap.put("used_fairly_good", "4");
        return listingToBePublished.getMarketplaceCondition(productConditionCode -> {
            // A code not in the map, null included, falls back to "11". For example, "like_new"
            // yields "1", but an unlisted code yields "11".
            return conditionCodeMap.getOrDefault(productConditionCode, "11");
        });
    }


    protected String getListingsActionsImportId(ListingsBundle listingsBundle) throws Exception {
        String ret = "";
        try {
            StringBuilder csv = new StringBuilder();
            // The header fixes twelve columns, so each row must append its values in this order.
            // The three empty discount fields and the blank logistic-class fallback keep the later
            // values under the right headings.
            csv.append("\"sku\";\"product-id\";\"product-id-type\";\"price\";\"discount-price\";\"discount-start-date\";\"discount-end-date\";\"quantity\";\"state\";\"logistic-class\";\"leadtime-to-ship\";\"update-delete\"\n");
            for (ListingBundle listingBundle: listingsBundle.getListingBundles()) {
                Listing listing = listingBundle.getListing();
                // Listings already marked "done" produce no row, so a bundle where every listing
                // is done posts a CSV with only the header.
                if (listing.getStatus().equals("done")) {
                    continue;
                }
                Product product = listingBundle.getProduct();
                ShippingSetting shippingSetting = listingBundle.getShippingSetting();
                setListingUrl(listingBundle);
                StringBuilder csvRow = new StringBuilder();
                csvAppend(csvRow, listing.getSku());
                // The first non-empty identifier wins, in the order EAN, MPN, ISBN, SKU. A product
                // with both an EAN and an ISBN is therefore sent by its EAN.
                if (!product.getEan().isEmpty()) {
                    csvAppend(csvRow, product.getEan());
                    csvAppend(csvRow, "EAN");
                } else if (!product.getMpn().isEmpty()) {
                    csvAppend(csvRow, product.getMpn());
                    csvAppend(csvRow, "MPN");
                } else if (!product.getIsbn().isEmpty()) {
                    csvAppend(csvRow, product.getIsbn());
                    csvAppend(csvRow, "ISBN");
                } else if (!product.getSku().isEmpty()) {
                    csvAppend(csvRow, product.getSku());
                    csvAppend(csvRow, "SKU");
                }
                ListingToBePublished ll = new ListingToBePublished(listing, product);
                csvAppend(csvRow, listing.getPrice().toString());
                csvAppend(csvRow, "");
                csvAppend(csvRow, "");
                csvAppend(csvRow, "");
                // Closing or deleting a listing reports a quantity of zero, which matches the
                // "delete" written into the last column.
                csvAppend(csvRow, listing.getAction().equals("close") || listing.getAction().equals("delete") ? "0" : listing.getQuantity().toString());
                csvAppend(csvRow, getStateCode(ll));
                // Only the first shipping detail's code is used. With no setting, or no details,
                // the logistic class is left blank.
                if (null == shippingSetting || shippingSetting.getDetails() == null || shippingSetting.getDetails().isEmpty()) {
                    csvAppend(csvRow, "");
                } else {
                    csvAppend(csvRow, shippingSetting.getDetails().get(0).getShipping_code());
                }    
                csvAppend(csvRow, listing.getDelivery_days().toString());
                csvAppend(csvRow, listing.getAction().equals("close") || listing.getAction().equals("delete") ? "delete" : "update");
                csv.append(csvRow).append("\n");
            }
            JSONObject params = new JSONObject();
            params.put("import_mode", "NORMAL");
            // The whole CSV goes out in a single request with the NORMAL import mode, and the
            // response must carry an import_id.
            JSONObject response = getMiraklRestService().restPostCsv("offers/imports", csv.toString(), params);
            if (!response.has("import_id")) {
                exception("MP_SYS_ERROR", "getListingsActionsImportId", "No import_id in response");
            }
            ret = response.get("import_id").toString();
        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "getListingsActionsImportId", ex);
        }
        return ret;
    }


}

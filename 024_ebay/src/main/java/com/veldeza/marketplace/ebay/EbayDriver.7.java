package com.veldeza.marketplace.ebay;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import java.util.ArrayList;
import java.util.Date;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbayDriver extends MarketplaceDriver {
    
    private static final Logger logger = LoggerFactory.getLogger(EbayDriver.class);
    private Boolean createAttributePlaceholder = false;
    public static void main(String[] args) throws Exception {
        MissingAttribute res = EbayDriver.checkMissingAttribute("Error 21919303: La caract\u00e9ristique de l'objet obligatoire Type est manquante. - La caract\u00e9ristique de l'objet obligatoire Type est manquante. Ajoutez Type et une valeur correspondante \u00e0 l'annonce et r\u00e9essayez");
       System.out.println(res.getAttributeName());
    }
    public static class MissingAttribute {
        private final String attributeName;

        public MissingAttribute(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getAttributeName() {
            return attributeName;
        }
    }    
    // Extracts the missing item specific name from a localized eBay error message
    public static MissingAttribute checkMissingAttribute(String longMessage) {
        try {
            String tokenMatch = "alla voce";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                // The start skips the token plus one separator character. For the sample in main,
                // the start lands on "Type" and the end on " est manquante", so the result is
                // "Type".
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(".", idx1);
                // The result is null when the end marker is missing or does not come after the
                // start.
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "Manca la specifica dell'oggetto";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(".", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "de l'objet obligatoire";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(" est manquante", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "de l'objet";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(" est manquante", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "del art\u00edculo";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                // The Spanish end marker begins with a non-breaking space, not a plain space.
                int idx2 = strError.indexOf("\u00a0est\u00e1 vac\u00eda", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }    
            tokenMatch = "The item specific";
            if (longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length()+1;
                // Here the end marker is searched from the start of the whole message, not from
                // idx1. Cutting at idx2-1 drops the character just before the marker.
                int idx2 = strError.indexOf("is missing.");
                if(idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2-1).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "Das Artikelmerkmal";
            if (longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length()+1;
                int idx2 = strError.indexOf("fehlt.");
                if(idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2-1).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "Das erforderliche Artikelmerkmal";
            if (longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length()+1;
                int idx2 = strError.indexOf("fehlt.");
                if(idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2-1).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }    
            tokenMatch = "Brakuje parametru przedmiotu";
            // This is the last token tried. A message matching none of the tokens returns null.
            if (!longMessage.contains(tokenMatch)) {
                return null;
            }
            String strError = longMessage;
            int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
            int idx2 = strError.indexOf(".", idx1);
            if (idx2 > idx1) {
                String attributeName = strError.substring(idx1, idx2).trim();
                return new MissingAttribute(attributeName);
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.error("error on checkMissingAttribute for {}", longMessage, ex);
            return null;
        }
    }         
    
    private void addErrorMsgToListing(JSONObject response, ListingBundle listingBundle) throws Exception {
        Listing listing = listingBundle.getListing();
        if (response.has("Errors")) {
            // Errors are appended to the existing message content, separated by a newline only
            // when that content is not empty. The content must be non-null here.
            String errorMsg = listing.getMessage_content() + (listing.getMessage_content().isEmpty() ? "" : "\n");
            JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
            for (int j = 0; j < errors.length(); j++) {
                JSONObject error = errors.getJSONObject(j);
                String errorCode = error.get("ErrorCode").toString();
                String longMessage = error.getString("LongMessage");
                String severity = error.getString("SeverityCode").toLowerCase();
                // Only non-warning 21919303 errors get the channel category appended. That change
                // is written into the error object, so the branches below pick up the longer
                // LongMessage.
                if (errorCode.equals("21919303") && !severity.equals("warning")) {
                        error.put("LongMessage", longMessage+ " (channel_category: " + listing.getChannel_category() + ")");
                        // Placeholder creation runs only when createAttributePlaceholder is true,
                        // and it is false by default.
                        if (createAttributePlaceholder){
                            
                            MissingAttribute res = checkMissingAttribute(longMessage);
                            if (res!=null) {
                                String result = createMandatoryAttributePlaceholder(res.getAttributeName(), listingBundle);
                                if (StringUtils.isNotBlank(result)) {
                                   error.put("LongMessage", error.getString("LongMessage") + " (" + result + ")");                                   
                                }
                            } else {

                                error.put("LongMessage", error.getString("LongMessage") + " (unable to define attribute name)");                                   
                            }
                        }
                }
                // Warning 21919456 is dropped completely; it never reaches the message, the code
                // or the class.
                if (severity.equals("warning") && (errorCode.equals("21919456"))) {
                    continue;
                }
                // For update, close and delete, error 1047 or 17 is never reported. Only an update
                // also unlinks the listing. A close or delete keeps its current state.
                if (errorCode.equals("1047") || ((errorCode.equals("17")) && (listing.getAction().equals("update") || listing.getAction().equals("close") || listing.getAction().equals("delete")))) {
                    if (listing.getAction().equals("update")) {
                        listing.setListing_id("");
                        listing.setActive(0);
                        listing.setUrl("");
                        listing.setMessage_class("warning");
                        listing.setMessage_content("The item doesn't not exist or can't be accessed. The offer has been unlinked from Veldeza");
                        listing.setMessage_code("");
                    }
                    continue;
                }
                if (errorCode.equals("488") || errorCode.equals("21919067")) {
                    try {
                        // The listing id is taken from the second ErrorParameters entry. If that
                        // lookup fails, the error is reported instead.
                        listing.setListing_id(error.getJSONArray("ErrorParameters").getJSONObject(1).get("Value").toString());
                        this.setListingUrl(listing);
                    } catch (Exception ex) {
                        errorMsg += errorCode + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage") + "\n";
                        listing.setMessage_class("error");
                        listing.setMessage_code(errorCode);
                    }
                } else if (((errorCode.equals("291")) || (error.has("ShortMessage") && error.getString("ShortMessage").toLowerCase().contains("auction ended")))
                        && listingBundle.getListing().getQuantity() <= 0) {
                    listing.setListing_id("");
                    listing.setActive(0);
                    listing.setMessage_class("warning");
                    listing.setMessage_code("");
                    listing.setMessage_content("Listing is closed on marketplace so has been removed from Veldeza offers");
                    listing.setAction("close");
                    listing.setUrl("");
                    // The early return keeps the closing message as the listing content. It also
                    // skips the accumulated errors, the response Message and ItemID handling, and
                    // any errors still left in the array.
                    return;
                } else {
                    errorMsg += error.getString("SeverityCode") + " " + errorCode + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage");
                    try {
                        JSONArray errParams = MpUtils.getJSONArray(error, "ErrorParameters");
                        for (int i = 0; i < errParams.length(); i++) {
                            // A parameter is appended only when its value is not already in the
                            // LongMessage. A missing or malformed ErrorParameters is ignored.
                            if (!error.getString("LongMessage").contains(errParams.getJSONObject(i).get("Value").toString())) {
                                errorMsg += " (" + errParams.getJSONObject(i).get("ParamID").toString() + " - " + errParams.getJSONObject(i).get("Value").toString() + ")";
                            }
                        }
                    } catch (Exception ex) {}
                    errorMsg += this.addHelpOnlineLinkToListingErrorMsg(error);
                    errorMsg += "\n";
                    listing.setMessage_code(errorCode);
                    // Error 240 is always marked fatal. A warning sets "warning" only while the
                    // class is still "none", so it never lowers an existing error or fatal class.
                    if (errorCode.equals("240")) {
                        listing.setMessage_class("fatal");
                    } else if (severity.equals("warning")) {
                        if (listing.getMessage_class().equals("none")) {
                            listing.setMessage_class("warning");
                        }
                    } else {
                        listing.setMessage_class("error");
                    }
                }
            }
            // Angle brackets are escaped so the stored content is not read as markup.
            listing.setMessage_content(errorMsg.replace("<", "&lt;").replace(">", "&gt;"));
        }
        String message = MpUtils.getStringIfSet(response, "Message");
        if (!StringUtils.isBlank(message)) {
            // The response Message is placed before the error content, and is escaped the same
            // way.
            listing.setMessage_content(message.replace("<", "&lt;").replace(">", "&gt;") + "\n" + listing.getMessage_content());
        }
        // An ItemID in the response overrides any listing id set from error parameters above.
        if (response.has("ItemID")) {
            listing.setListing_id(response.get("ItemID").toString());
            this.setListingUrl(listing);
        }
    }

    /**
     * Returns false only when all nine image URLs are blank. One non-blank URL is enough.
     */
    private boolean isProductImagesValid(Product product) {
        boolean ret = true;
        if (StringUtils.isBlank(product.getUrl_image1())
        && (StringUtils.isBlank(product.getUrl_image2()))
        && (StringUtils.isBlank(product.getUrl_image3()))
        && (StringUtils.isBlank(product.getUrl_image4()))
        && (StringUtils.isBlank(product.getUrl_image5()))
        && (StringUtils.isBlank(product.getUrl_image6()))
        && (StringUtils.isBlank(product.getUrl_image7()))
        && (StringUtils.isBlank(product.getUrl_image8()))
        && (StringUtils.isBlank(product.getUrl_image9()))) {
            ret = false;
        }
        return ret;
    }

    // Fetches orders backwards in 29-day chunks, going back at most 90 days
    private OrdersBundle syncGetOrders(Date _fromDate, Date toDate) {
        OrdersBundle ret = new OrdersBundle();
        ret.orderBundles = new ArrayList<>();
        try {
            Date fromDate;
            // The start date is clamped to MpUtils.dateAddDay(null, -90), so older dates are never
            // requested.
            if (_fromDate.compareTo(MpUtils.dateAddDay(null, -90))<0) {
                fromDate = MpUtils.dateAddDay(null, -90);
            } else {
                fromDate = _fromDate;
            }
            Integer daysInChunks = 29;
            Date myToDate = toDate;
            Date myFromDate;
            // Windows run backwards from toDate in 29-day steps, and the last window is cut at
            // fromDate. With toDate on day 100 and fromDate on day 40, the windows are 71-100,
            // 42-71 and 40-42. Neighbouring windows share their boundary instant.
            do {
                myFromDate = MpUtils.dateAddDay(myToDate, -daysInChunks);
                if (myFromDate.compareTo(fromDate)<0) {
                    myFromDate = fromDate;
                }
                Integer pageNumber = 0;
                JSONObject eBayResponse;
                // Pages start at 1 and are fetched until eBay reports HasMoreOrders false.
                do {
                    pageNumber = pageNumber + 1;
                    eBayResponse = this.getOrdersByPageNumber(myFromDate, myToDate, pageNumber, ret);
                }
                while (eBayResponse.getBoolean("HasMoreOrders"));
                myToDate = MpUtils.dateAddDay(myToDate, -daysInChunks);
            } while (myFromDate.compareTo(fromDate) != 0);
            return ret;
        } catch (RuntimeException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".syncGetOrders", ex);
        }
    }

    private JSONObject getOrdersByPageNumber(Date myFromDate, Date myToDate, Integer pageNumber, OrdersBundle ret) {
        JSONObject params;
        params =  new JSONObject();
        params.put("ModTimeFrom", MpUtils.date2iso(myFromDate));
        params.put("ModTimeTo", MpUtils.date2iso(myToDate));
        params.put("OrderRole", "Seller");
        params.put("DetailLevel", "ReturnAll");
        params.put("IncludeFinalValueFee", true);
        JSONObject pagination = new JSONObject();
        // eBay returns at most 25 orders per page.
        pagination.put("EntriesPerPage", 25);
        params.put("Pagination", pagination);
        pagination.put("PageNumber", pageNumber);
        params.put("Pagination", pagination);
        JSONObject eBayResponse = this.xmlRequest("GetOrders", params);
        if (eBayResponse.getJSONObject("PaginationResult").getInt("TotalNumberOfEntries") > 0) {
            // Orders are read only when OrderArray is a JSON object. Order may be a single object
            // or an array, and getJSONArray is used to read both forms the same way.
            if (eBayResponse.has("OrderArray") && (eBayResponse.get("OrderArray") instanceof JSONObject)) {
                JSONArray eBayOrders = MpUtils.getJSONArray(eBayResponse.getJSONObject("OrderArray").get("Order"));
                for (int i = 0; i < eBayOrders.length(); i++) {
                    JSONObject eBayOrder = eBayOrders.getJSONObject(i);
                    OrderBundle ob = this.getOrderBundle(eBayOrder);
                    // Orders whose payment code is "none" are left out of the bundle. The raw
                    // response is still returned so the caller can check HasMoreOrders.
                    if(!ob.getOrder_head().getPayment_code().equalsIgnoreCase("none")) {
                        ret.orderBundles.add(ob);
                    }
                }
            }
        }
        return eBayResponse;
    }
    
    private JSONObject createShopCategory(String parentCategoryId, String category_name) {
        // Names containing < > or & are rejected before any request is sent.
        if (category_name.contains("<") || category_name.contains(">") || category_name.contains("&")) {
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Trying to create category with name [" + category_name + "] - Ebay category names can't contain characters < > & ");            
        }
        JSONObject jParams = new JSONObject();
        JSONObject ret = null;
        jParams = new JSONObject();
        jParams.put("Action", "Add");
        jParams.put("DestinationParentCategoryID", parentCategoryId);
        JSONObject storeCategory = new JSONObject();
        storeCategory.put("Name", category_name);
        JSONObject storeCategories = new JSONObject();
        storeCategories.put("CustomCategory", storeCategory);
        jParams.put("StoreCategories", storeCategories);
        try {
            JSONObject response = this.xmlRequest("SetStoreCategories", jParams, false);
            if (response.has("Errors")) {
                JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
                String errorMsg = "";
                for (int j = 0; j < errors.length(); j++) {
                    JSONObject error = errors.getJSONObject(j);
                    // Error 21916686 is ignored. If it is the only error, no exception is thrown
                    // and the method returns null.
                    if (!error.get("ErrorCode").toString().equals("21916686")) {
                        errorMsg += error.get("ErrorCode").toString() + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage") + this.addHelpOnlineLinkToListingErrorMsg(error) + "\n";
                    }
                }
                if (!errorMsg.isEmpty()) {
                    throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\n" + errorMsg);
                }
            } else if (response.has("CustomCategory")) {
                // The created category is nested as CustomCategory inside CustomCategory.
                ret = response.getJSONObject("CustomCategory").getJSONObject("CustomCategory");
            } else {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\nUnknown error\n" + response.toString(4));
            }
        } catch (MarketplaceException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\n" + ex.getOriginalMessage(), ex);
        } catch (RuntimeException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\n" + ex.getMessage(), ex);
        }        
        return ret;
    }
}

package com.veldeza.marketplace.ebay;
import com.google.common.base.Throwables;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.ebay.api.APIServer;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Marketplace driver for eBay. It maps eBay orders to order rows and sends listing inserts,
 * revisions and closures through the XML API.
 */
public class EbayDriver extends MarketplaceDriver {
    private String apiVersion = "967";
    private final APIServer restServer;

    private final EbayExtraInfo ebayExtraInfo;
    private final EbayCodes ebayCodes;
    private BlockingQueue<ListingBundle> setListingActionsBlockingQueue;

    /**
     * Builds one Order_row per eBay Transaction and adds the sum of the final value fees to the
     * order head. Every amount is divided by exchangeFactor, for example 20.0 with factor 1.25
     * gives 16.0.
     */
    private void setOrderRows(JSONObject eBayOrder, final OrderBundle srOrderBundle, Double exchangeFactor) {
        final List<Order_row> order_rows = new ArrayList<>();
        srOrderBundle.order_rows = order_rows;
        Double marketplace_fee = 0.0d;
        // getJSONArray accepts a single Transaction object as well as an array, so a one-item
        // order still loops once.
        final JSONArray eBayItems = MpUtils.getJSONArray(eBayOrder.getJSONObject("TransactionArray").get("Transaction"));
        for (int i = 0; i < eBayItems.length(); i++) {
            final JSONObject eBayItem = eBayItems.getJSONObject(i);

            final Order_row srOrderRow = new Order_row();

            // COD price falls back to the head value when CODCost/content is missing. The
            // ShippingDetails block below may then set it again.
            if (eBayItem.has("ShippingDetails") && eBayItem.optJSONObject("ShippingDetails") != null && eBayItem.getJSONObject("ShippingDetails").has("CODCost") && eBayItem.getJSONObject("ShippingDetails").getJSONObject("CODCost").has("content")) {
                srOrderRow.setCod_price(eBayItem.getJSONObject("ShippingDetails").getJSONObject("CODCost").getDouble("content") / exchangeFactor);
            } else {
                srOrderRow.setCod_price(srOrderBundle.order_head.getCod_price());
            }

            if (eBayItem.has("ShippingDetails") && eBayItem.optJSONObject("ShippingDetails") != null) {
                final JSONObject shippingDetails = eBayItem.getJSONObject("ShippingDetails");
                srOrderRow.setShipping_insurance_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(shippingDetails, "InsuranceFee"), "content") / exchangeFactor);
                srOrderRow.setCod_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(shippingDetails, "CODCost"), "content") / exchangeFactor);
                if (shippingDetails.has("ShipmentTrackingDetails")) {
                    final JSONObject shipmentTrackingDetails = MpUtils.getJSONArray(shippingDetails.get("ShipmentTrackingDetails")).getJSONObject(0);
                    srOrderRow.setCourier_code(MpUtils.getStringIfSet(shipmentTrackingDetails, "ShippingCarrierUsed"));
                    srOrderRow.setTracking(MpUtils.getStringIfSet(shipmentTrackingDetails, "ShipmentTrackingNumber"));
                }
            }

            if (eBayItem.has("FinalValueFee")) {
                final Double fee = eBayItem.getJSONObject("FinalValueFee").getDouble("content") / exchangeFactor;
                srOrderRow.setMarketplace_fee(fee);
                marketplace_fee += fee;
            }
            if (eBayItem.has("ShippingServiceSelected")) {
                final JSONObject shippingServiceSelected = eBayItem.getJSONObject("ShippingServiceSelected");
                srOrderRow.setShipping_code(MpUtils.getStringIfSet(shippingServiceSelected, "ShippingService", srOrderBundle.order_head.getShipping_code()));
                srOrderRow.setShipping_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(shippingServiceSelected, "ShippingServiceCost"), "content") / exchangeFactor);
            }
            // This runs after the ShippingDetails block, so its insurance value, or the head's, is
            // the one that remains.
            if (eBayItem.has("ShippingServiceSelected") && eBayItem.getJSONObject("ShippingServiceSelected").has("ShippingInsuranceCost")) {
                srOrderRow.setShipping_insurance_price(eBayItem.getJSONObject("ShippingServiceSelected").getJSONObject("ShippingInsuranceCost").getDouble("content") / exchangeFactor);
            } else {
                srOrderRow.setShipping_insurance_price(srOrderBundle.order_head.getShipping_insurance_price());
            }
            if (eBayItem.has("ShippingServiceSelected") && eBayItem.getJSONObject("ShippingServiceSelected").has("ShippingServiceCost")) {
                srOrderRow.setShipping_price(eBayItem.getJSONObject("ShippingServiceSelected").getJSONObject("ShippingServiceCost").getDouble("content") / exchangeFactor);
            } else if (srOrderBundle.getOrder_rows().isEmpty()) {
                srOrderRow.setShipping_price(srOrderBundle.order_head.getShipping_price());
            }
            srOrderRow.setDate_shipping(MpUtils.getDateIfSet(eBayItem, "ShippedTime", srOrderBundle.order_head.getDate_shipping()));
            if (eBayItem.has("TransactionPrice")) {
                srOrderRow.setPrice(eBayItem.getJSONObject("TransactionPrice").getDouble("content") / exchangeFactor);
            }
            srOrderRow.setProduct_id(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayItem, "Item"), "ItemID"));
            srOrderRow.setQuantity(eBayItem.getInt("QuantityPurchased"));
            // Total is unit price times quantity, for example 12.5 * 3 = 37.5. Without
            // TransactionPrice the row keeps whatever price Order_row already holds.
            srOrderRow.setPrice_total(srOrderRow.getPrice() * srOrderRow.getQuantity());
            srOrderRow.setSku(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayItem, "Item"), "SKU"));
            srOrderRow.setTitle(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayItem, "Item"), "Title"));
            srOrderRow.setTransaction_id(String.valueOf(eBayItem.getLong("TransactionID")));
            srOrderRow.setImage_url("");
            srOrderRow.setVat_perc(MpUtils.getDoubleIfSet(eBayItem, "VATPercent"));

            // Head shipping, courier and tracking are filled only while empty, so the first row
            // that has a value sets them.
            if (srOrderBundle.getOrder_head().getShipping_code().isEmpty()) {
                srOrderBundle.getOrder_head().setShipping_code(srOrderRow.getShipping_code());
            }
            if (srOrderBundle.getOrder_head().getCourier_code().isEmpty()) {
                srOrderBundle.getOrder_head().setCourier_code(srOrderRow.getCourier_code());
            }
            if (srOrderBundle.getOrder_head().getTracking().isEmpty()) {
                srOrderBundle.getOrder_head().setTracking(srOrderRow.getTracking());
            }

            // TransactionSiteID picks the eBay channel. Country and channel code on the head are
            // set only while they are still empty or blank.
            if (ebayCodes.ebayChannels.containsKey(MpUtils.getStringIfSet(eBayItem, "TransactionSiteID"))) {
                final EbayCodes.EbayChannelEnum ebayCh = ebayCodes.ebayChannels.get(MpUtils.getStringIfSet(eBayItem, "TransactionSiteID"));
                if (srOrderBundle.getOrder_head().getMarketplace_country().isEmpty()) {
                    srOrderBundle.getOrder_head().setMarketplace_country(ebayCh.getSiteCountry());
                }
                if (StringUtils.isBlank(srOrderBundle.getOrder_head().getChannel_code())) {
                    srOrderBundle.getOrder_head().setChannel_code(ebayCh.getSrChannelCode());
                }
            }
            // For a variation, the item SKU becomes the parent SKU and the variation's SKU and
            // title replace the row's. If the variation has no title, the item title is kept.
            if (eBayItem.has("Variation") && eBayItem.getJSONObject("Variation").has("SKU")) {
                srOrderRow.setSku_parent(srOrderRow.getSku());

                final JSONObject variation = eBayItem.getJSONObject("Variation");
                srOrderRow.setSku(MpUtils.getStringIfSet(variation, "SKU", srOrderRow.getSku()));
                srOrderRow.setTitle(MpUtils.getStringIfSet(variation, "VariationTitle", srOrderRow.getTitle()));
            }
            srOrderBundle.order_rows.add(srOrderRow);
        }
        // Sum of the row fees converted above, for example 1.5 + 2.0 = 3.5. If no row has
        // FinalValueFee, it is 0.0.
        srOrderBundle.getOrder_head().setMarketplace_fee(marketplace_fee);
    }


    /**
     * Sends all listings in one AddItems call. Each container carries the listing id as MessageID,
     * and eBay echoes it back as CorrelationID so each result can be matched to its bundle.
     */
    private DoListingAction buildInsertListingAction(final Map<String, String> mapCountries_iso_2, final ListingsBundle.LocCountryMap locCountryMap) {
        return new DoListingAction() {

            @Override
            public Map<ListingBundle, JSONObject> go(final List<ListingBundle> listingBundleList) throws Exception {

                final Map<ListingBundle, JSONObject> res = new HashMap<>();
                final StringBuilder addItemsPayload = new StringBuilder();
                final EbayListingBuilder ebayListingBuilder = new EbayListingBuilder(credentialBundle, ebayExtraInfo,
                        ebayCodes, listingSRLogo, apiVersion, restServer);

                for (ListingBundle listingBundle : listingBundleList) {
                    String payload;
                    try {
                        payload = ebayListingBuilder.listing2Xml(listingBundle, mapCountries_iso_2, locCountryMap);
                    } catch (RuntimeException re) {
                        Listing l = listingBundle.getListing();
                        l.setMessage_content(l.getMessage_content()
                                + "\n" + "Error during xml creation: " + "\n"
                                + Throwables.getStackTraceAsString(re));
                        continue;
                    }

                    final StringBuilder builderPayload = new StringBuilder();
                    builderPayload.append(MpUtils.getOpenXmlParam("AddItemRequestContainer"))
                            .append(payload)
                            .append(MpUtils.getXmlParam("MessageID", listingBundle.getListing().getId().toString()))
                            .append(MpUtils.getCloseXmlParam("AddItemRequestContainer"));
                    final String addItemPayload = builderPayload.toString();

                    saveListingPayloadRequest(listingBundle.getListing(), addItemPayload);
                    addItemsPayload.append(addItemPayload);
                }

                final JSONObject response = xmlRequest(new EbayXmlRequest("AddItems", addItemsPayload.toString()), false,
                        listingBundleList.stream().map(ListingBundle::getListing).collect(Collectors.toList()));
                // When every error code is "400", the per-item containers are still parsed. Any
                // other code makes the whole response the result for every bundle.
                if (response.has("Errors")) {
                    // Check if we can skip error
                    boolean skipMainError = true;
                    JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
                    for (int j = 0; j < errors.length(); j++) {
                        JSONObject error = errors.getJSONObject(j);
                        String errorCode = error.get("ErrorCode").toString();
                        if (!errorCode.equals("400")) {
                            skipMainError = false;
                            break;
                        }
                    }
                    if (!skipMainError) {
                        for (ListingBundle listingBundle : listingBundleList) {
                            res.put(listingBundle, response);
                        }
                        return res;
                    }
                }

                final JSONArray addItemResponseContainerArray = MpUtils.getJSONArray(response.get("AddItemResponseContainer"));
                for (int i = 0; i < addItemResponseContainerArray.length(); i++) {
                    final JSONObject addItemResponseContainer = addItemResponseContainerArray.getJSONObject(i);
                    String correlationId = addItemResponseContainer.optString("CorrelationID", "");
                    // Matching is by listing id string. A container with no CorrelationID gets ""
                    // and matches nothing, so that bundle has no result entry.
                    Optional<ListingBundle> first = listingBundleList.stream().filter(l -> l.getListing().getId().toString().equals(correlationId)).findFirst();
                    if (first.isPresent()) {
                        res.put(first.get(), addItemResponseContainer);
                    }
                }

                return res;
            }
        };
    }

    /**
     * Sends one ReviseItem call per listing. Certain errors turn the revision into a
     * close-and-relist, or into a fresh insert.
     */
    private DoListingAction buildUpdateListingAction(final Map<String, String> mapCountries_iso_2, final ListingsBundle.LocCountryMap locCountryMap) {
        return new DoListingAction() {
            @Override
            public Map<ListingBundle, JSONObject> go(final List<ListingBundle> listingBundleList) throws Exception {

                final Map<ListingBundle, JSONObject> res = new HashMap<>();
                final EbayListingBuilder ebayListingBuilder = new EbayListingBuilder(credentialBundle, ebayExtraInfo,
                        ebayCodes, listingSRLogo, apiVersion, restServer);

                for (ListingBundle listingBundle : listingBundleList) {
                    final String updatePayload = ebayListingBuilder.listing2Xml(listingBundle, mapCountries_iso_2, locCountryMap);
                    saveListingPayloadRequest(listingBundle.getListing(), updatePayload);

                    final JSONObject updateResponse = xmlRequest(new EbayXmlRequest("ReviseItem", updatePayload), false,
                            Arrays.asList(listingBundle.getListing()));
                    if (updateResponse.has("Errors")) {
                        JSONArray errors = MpUtils.getJSONArray(updateResponse.get("Errors"));
                        for (int j = 0; j < errors.length(); j++) {
                            JSONObject error = errors.getJSONObject(j);
                            String errorCode = error.get("ErrorCode").toString();
                            // Relisting only happens when skip-close is off, the code is 21916664
                            // or 291, and quantity is above zero. Messages are cleared so the
                            // checks below see only the outcome of the new calls.
                            if (!ebayExtraInfo.isSkipCloseOnError() && (errorCode.equals("21916664") || errorCode.equals("291")) && listingBundle.getListing().getQuantity() > 0) {
                                Listing listing = listingBundle.getListing();
                                listing.setMessage_class("none");
                                listing.setMessage_code("");
                                listing.setMessage_content("");
                                // For 21916664 the old item is ended first under a new uuid. For
                                // 291 no EndItem is sent and the listing goes straight to a new
                                // insert.
                                if (!errorCode.equals("291")) {
                                    listing.setUuid(UUID.randomUUID().toString().replace("-", ""));
                                    final String endItemPayload = MpUtils.getXmlParam("EndingReason", "NotAvailable") +
                                            MpUtils.getXmlParam("ItemID", listing.getListing_id()) +
                                            MpUtils.getXmlParam("MessageID", listing.getId().toString()) +
                                            MpUtils.getXmlParam("Version", apiVersion) +
                                            MpUtils.getXmlParam("ErrorLanguage", "en_US") +
                                            MpUtils.getXmlParam("WarningLevel", "High")
                                            ;
                                    saveListingPayloadRequest(listing, endItemPayload);
                                    final JSONObject endItemResponse = xmlRequest(new EbayXmlRequest("EndItem", endItemPayload), false,
                                            Arrays.asList(listing));
                                    addErrorMsgToListing(endItemResponse, listingBundle);
                                }

                                // If EndItem left an "error" or "fatal" class, no AddItem is sent.
                                // The old listing id is kept in last_listing_id and cleared so the
                                // builder produces an insert payload.
                                if (!listing.getMessage_class().equals("error") && !listing.getMessage_class().equals("fatal")) {
                                    listing.setLast_listing_id(listing.getListing_id());
                                    listing.setListing_id("");
                                    listing.setAction("insert");

                                    final String addItemPayload = ebayListingBuilder.listing2Xml(listingBundle, mapCountries_iso_2, locCountryMap);
                                    saveListingPayloadRequest(listingBundle.getListing(), addItemPayload);
                                    final JSONObject addItemResponse = xmlRequest(new EbayXmlRequest("AddItem", addItemPayload), false,
                                            Arrays.asList(listingBundle.getListing()));

                                    res.put(listingBundle, addItemResponse);
                                }
                            }
                        }
                    }
                    // Keep the relist response when the item was relisted
                    res.putIfAbsent(listingBundle, updateResponse);
                }
                return res;
            }
        };
    }

    /**
     * Wraps a listing action in a Runnable. Every bundle in the list is always put on
     * setListingActionsBlockingQueue, whether the action succeeded, failed or was simulated.
     */
    private Runnable listingsActionThreadDefine2(final List<ListingBundle> listingBundleList, final DoListingAction doListingAction) {
        return new Runnable() {
            @Override
            public void run() {

                // In simulation mode no request is sent. Each listing is simulated and queued
                // right away, and the finally block below never runs.
                if (simulationMode) {
                    for (ListingBundle listingBundle : listingBundleList) {
                        Listing listing = listingBundle.getListing();
                        listingAction_simulation(listing);
                        setListingActionsBlockingQueue.add(listingBundle);
                    }
                    return;
                }

                try {
                    // Only bundles present in the returned map get a saved response and parsed
                    // messages. The rest keep whatever message the action already wrote on them.
                    Map<ListingBundle, JSONObject> map = doListingAction.go(listingBundleList);
                    for (Map.Entry<ListingBundle, JSONObject> e : map.entrySet()) {
                        ListingBundle listingBundle = e.getKey();
                        JSONObject response = e.getValue();
                        saveListingPayloadResponse(listingBundle.getListing(), response.toString());
                        addErrorMsgToListing(response, listingBundle);
                    }

                } catch (MarketplaceException ex) {
                    for (ListingBundle listingBundle : listingBundleList) {
                        Listing listing = listingBundle.getListing();
                        listing.setMessage_content(listing.getMessage_content() + ex.getOriginalMessage());
                        listing.setMessage_code(MP_LISTING_ERROR_EXCEPTION);
                        listing.setMessage_class("error");
                    }
                } catch (Exception ex) {
                    for (ListingBundle listingBundle : listingBundleList) {
                        Listing listing = listingBundle.getListing();
                        listing.setMessage_content(listing.getMessage_content() + "\n" + ex.getMessage() + "\n" + Throwables.getStackTraceAsString(ex));
                        listing.setMessage_code(MP_LISTING_ERROR_EXCEPTION);
                        listing.setMessage_class("error");
                    }
                } finally {
                    for (ListingBundle listingBundle : listingBundleList) {
                        final Listing listing = listingBundle.getListing();
                        listing.setStatus("waiting");
                        setListingActionsBlockingQueue.add(listingBundle);
                    }
                }
            }
        };
    }

    /**
     * Ends all listings in one EndItems call. Unlike insert, the eBay listing_id is the
     * correlation key, not the internal id.
     */
    private DoListingAction buildCloseListingAction() {
        DoListingAction doListingAction = new DoListingAction() {
            @Override
            public Map<ListingBundle, JSONObject> go(final List<ListingBundle> listingBundleList) throws Exception {
                final Map<ListingBundle, JSONObject> res = new HashMap<>();
                final StringBuilder endItemsPayload = new StringBuilder();

                for (ListingBundle listingBundle : listingBundleList) {
                    final StringBuilder endItemPayload = new StringBuilder();
                    endItemPayload.append(MpUtils.getOpenXmlParam("EndItemRequestContainer"))
                            .append(MpUtils.getXmlParam("EndingReason", "NotAvailable"))
                            .append(MpUtils.getXmlParam("ItemID", listingBundle.getListing().getListing_id()))
                            .append(MpUtils.getXmlParam("MessageID", listingBundle.getListing().getListing_id().toString()))
                            .append(MpUtils.getXmlParam("Version", apiVersion))
                            .append(MpUtils.getXmlParam("ErrorLanguage", "en_US"))
                            .append(MpUtils.getXmlParam("WarningLevel", "High"))
                            .append(MpUtils.getOpenXmlParam("MessageID"))
                            .append(listingBundle.getListing().getListing_id())
                            .append(MpUtils.getCloseXmlParam("MessageID"))
                            .append(MpUtils.getCloseXmlParam("EndItemRequestContainer"));
                    String endItemPayloadAsString = endItemPayload.toString();
                    saveListingPayloadRequest(listingBundle.getListing(), endItemPayloadAsString);
                    endItemsPayload.append(endItemPayloadAsString);
                    // Removes the stored "ebay_eps_info" from the driver data of every listing
                    // sent in the batch, whatever the outcome.
                    listingBundle.getListing().getDriver_data().remove("ebay_eps_info");
                }

                final JSONObject response = xmlRequest(new EbayXmlRequest("EndItems", endItemsPayload.toString()), false,
                        listingBundleList.stream().map(ListingBundle::getListing).collect(Collectors.toList()));
                // Same rule as insert: all-"400" errors still allow per-container parsing, and any
                // other code applies the whole response to every bundle.
                if (response.has("Errors")) {
                    // Check if we can skip error
                    boolean skipMainError = true;
                    final JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
                    for (int j = 0; j < errors.length(); j++) {
                        JSONObject error = errors.getJSONObject(j);
                        String errorCode = error.get("ErrorCode").toString();
                        if (!errorCode.equals("400")) {
                            skipMainError = false;
                            break;
                        }
                    }
                    if (!skipMainError) {
                        for (ListingBundle listingBundle : listingBundleList) {
                            res.put(listingBundle, response);
                        }
                        return res;
                    }
                }

                final JSONArray addItemResponseContainerArray = MpUtils.getJSONArray(response.get("EndItemResponseContainer"));
                for (int i = 0; i < addItemResponseContainerArray.length(); i++) {
                    final JSONObject addItemResponseContainer = addItemResponseContainerArray.getJSONObject(i);
                    String correlationId = addItemResponseContainer.optString("CorrelationID", "");
                    // Containers are matched to bundles by listing_id. Bundles that match nothing
                    // have no entry in the result.
                    Optional<ListingBundle> first = listingBundleList.stream().filter(l -> l.getListing().getListing_id().equals(correlationId)).findFirst();
                    if (first.isPresent()) {
                        res.put(first.get(), addItemResponseContainer);
                    }
                }

                return res;
            }
        };
        return doListingAction;
    }

}

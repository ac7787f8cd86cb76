/*
 * Connects the shared MarketplaceDriver contract to a marketplace REST API reached through
 * APIServer. It declares which setting fields and order properties this channel supports, and
 * pushes listings as offer creations, stock-only updates or deletions. It downloads orders and
 * maps them to Order_head and Order_row, and sends acceptance, shipment and cancellation for each
 * order line. It also reads the category tree and the active offers back into local rows. Every
 * API call takes a fresh RequestParameters from buildRequestParameters, and the id of the item in
 * question goes into its sValue. Failures on one listing or order are written onto that item
 * rather than thrown, so the rest of the batch still runs.
 */
package com.veldeza.marketplace.metro;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.gpsr.GpsrContainer;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.ListingDriverData;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.marketplace.AsyncSessionDataManager;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceFeatures;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.enums.MarketplaceFeature;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.metro.enums.CourierEnum;
import com.veldeza.marketplace.metro.enums.OfferStatusEnum;
import com.veldeza.marketplace.metro.enums.OrderCancellationReasonEnum;
import com.veldeza.marketplace.metro.enums.RegionEnum;
import com.veldeza.marketplace.metro.rest.APIServer;
import com.veldeza.marketplace.metro.rest.ApiAddress;
import com.veldeza.marketplace.metro.rest.ApiBuyerDetails;
import com.veldeza.marketplace.metro.rest.ApiCategory;
import com.veldeza.marketplace.metro.rest.ApiDiscount;
import com.veldeza.marketplace.metro.rest.ApiEInvoice;
import com.veldeza.marketplace.metro.rest.ApiMoney;
import com.veldeza.marketplace.metro.rest.ApiOffer;
import com.veldeza.marketplace.metro.rest.ApiOrder;
import com.veldeza.marketplace.metro.rest.ApiOrderLine;
import com.veldeza.marketplace.metro.rest.ApiOrderLineFinancialDetails;
import com.veldeza.marketplace.metro.rest.ApiOrderStatus;
import com.veldeza.marketplace.metro.rest.ApiOrderTracking;
import com.veldeza.marketplace.metro.rest.ApiPayment;
import com.veldeza.marketplace.metro.rest.ApiProduct;
import com.veldeza.marketplace.metro.rest.ApiProductInvetory;
import com.veldeza.marketplace.metro.rest.ApiRefund;
import com.veldeza.marketplace.metro.rest.ApiResponse;
import com.veldeza.marketplace.metro.rest.ApiTaxNumber;
import com.veldeza.marketplace.metro.rest.CancelOrderLineRequest;
import com.veldeza.marketplace.metro.rest.DeleteOfferRequest;
import com.veldeza.marketplace.metro.rest.OffersQueryRequest;
import com.veldeza.marketplace.metro.rest.OrdersQueryRequest;
import com.veldeza.marketplace.metro.rest.ProductsQueryRequest;
import com.veldeza.marketplace.metro.rest.RequestParameters;
import com.veldeza.marketplace.metro.rest.ShipOrderLineRequest;
import com.veldeza.marketplace.metro.rest.UpdateStockQuantityRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one credential bundle and reuses the APIServer built in its
 * constructor for every call. The static feature set is filled once at class load and shared by
 * all instances.
 */
public class MetroDriver extends MarketplaceDriver {
    private static final Logger logger = LoggerFactory.getLogger(MetroDriver.class);
    /**
     * Fixed at construction: it points either at the web-service URLs from the marketplace
     * settings or at an explicit URI.
     */
    private final APIServer apiServer;
    /**
     * This field has the same name as the base class's static field and hides it, so the static
     * lookups below read this driver's overrides.
     */
    private static final MarketplaceFeatures marketplaceFeatures;
    static {
        // Starts from the base driver's features and then overrides two entries, so every other
        // feature keeps its base value.
        marketplaceFeatures = new MarketplaceFeatures(MarketplaceDriver.marketplaceFeatures);
        // Listings are handed to this driver in batches of up to 300.
        marketplaceFeatures.set(
                MarketplaceFeature.preferredListingBatchSize, 300);
        // Tells callers that getChannelCategories is implemented for this driver, so the category
        // tree may be requested.
        marketplaceFeatures.set(
                MarketplaceFeature.getChannelCategoriesSupported, 
                Boolean.TRUE);
    }
    
        /**
         * The cast relies on the static block having stored an Integer under this key.
         */
        public static Integer getPreferredListingBatchSize() throws Exception {
                return (Integer) marketplaceFeatures.get(
                        MarketplaceFeature.preferredListingBatchSize);
        }
        /**
         * The static block stores TRUE under this key, so this returns true for this driver.
         */
        public static boolean isGetChannelCategoriesSupported(){
                return (Boolean) marketplaceFeatures.get(
                        MarketplaceFeature.getChannelCategoriesSupported);
        }
    /**
     * Builds the API client from the configured web-service URLs. The marketplace setting and its
     * ws section must be present, or the chained getters throw before the client exists.
     */
    public MetroDriver(CredentialBundle credentialBundle) {
        super(credentialBundle);
        this.apiServer = new APIServer(credentialBundle.
                getMarketplaceSetting().getWs().getUrls());
    }

    /**
     * Same credentials as the other constructor, but the client is pointed at the given URI
     * instead of the configured URLs.
     */
    public MetroDriver(CredentialBundle credentialBundle, String wsUri) {
        super(credentialBundle);
        this.apiServer = new APIServer(wsUri);
    }

    /**
     * Attaches to the given setting the field constraints that apply for this channel, chosen by
     * the setting's runtime type. Each FieldSettingConstraint takes four arguments, and the third
     * is a value of the field's own type: false, 0, an empty string, an empty list, or "from_db"
     * for quantity_mode. The object passed in is changed and then returned. A setting type not
     * tested below gets an empty constraint map.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) {
        // No new object is made; the caller's setting is modified and returned.
        ParsedEntity ret = parsedEntity;        
        Map<String, FieldSettingConstraint> fc = new HashMap<>();        
        // Pricing fields cover accept-offer bounds, rounding, PayPal and marketplace fee
        // inclusion, VAT on price, lowest-price tracking, and fixed or percent markup.
        if (parsedEntity instanceof MarkupSetting) {
            fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("round_digit", new FieldSettingConstraint(true, false, (double) 0, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("paypal_perc", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
            fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, (double) 0, true));
            fc.put("markup_fixed", new FieldSettingConstraint(true, false, (double) 0, true));
            fc.put("markup_perc", new FieldSettingConstraint(true, false, (double) 0, true));
        } else if (parsedEntity instanceof PaymentSetting) {
            // Payment fields: a marketplace rule name, accepted payment codes, PayPal options and
            // free-text instructions.
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<>(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));
        } else if (parsedEntity instanceof QuantitySetting) {
            // Quantity fields choose how stock is computed: from the database, fixed, capped or
            // randomized between a minimum and a maximum.
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, (double) 0, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, (double) 0, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, (double) 0, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, (double) 0, true));
        } else if (parsedEntity instanceof ShippingSetting) {
            // marketplace_rule here is the value that buildApiOffer sends as the offer's shipping
            // group name when it is not blank.
            fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
            // The shipping constraints go on a detail entry, not on the setting itself. The
            // setting's details are set to a list holding only this one entry.
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));            
            fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));            
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, true, true, true));            
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true, false, false, true));            
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(false, false, false, true));            
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));            
            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));            
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));            
            fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));            
            fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, (double) 0, true));            
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, (double) 0, true));            
            fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, (double) 0, true));            
            fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, (double) 0, true));            
            fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", false));            
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));            
            // delivery_days takes an integer 0, unlike the other numeric fields here, which take a
            // double 0.
            fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));            
            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<>(), true));            
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<>(), true));            
            shippingSettingDetail.setFieldConstraints(fcDetails);
            // A single detail entry carries every per-shipping-option constraint for this channel.
            details.add(shippingSettingDetail);
            ((ShippingSetting)(Object) parsedEntity).setDetails(details);
        } else if (parsedEntity instanceof TemplateSetting) {
            // Template setting: one template string field.
            fc.put("template", new FieldSettingConstraint(true, false, "", true));
        } else if (parsedEntity instanceof TitleSetting) {
            // Title settings: a format string and whether the first letter is uppercased.
            fc.put("title_format", new FieldSettingConstraint(true, false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));
        } else if (parsedEntity instanceof PolicySetting) {                        
            // Policy fields: return policy and days, ship-from country and description, plus a
            // free item note.
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false, false, "", false));
            fc.put("return_days", new FieldSettingConstraint(false, false, 0, false));
            fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", false));
            fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", false));
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));            
        }
        // Runs for every type, so an unmatched setting also gets a map, and that map is empty.
        ret.setFieldConstraints(fc);
        return ret;
    }
    /**
     * Returns the Order_head or Order_row property names that must not be edited by hand, because
     * they hold data read from the marketplace order. Matching uses the class's simple name, so
     * the argument must be "Order_head" or "Order_row", not a qualified name. Any other name gives
     * an empty list. className must not be null, since equals is called on it.
     */
    public static List<String> getUneditableProperties(String className) {
        List<String> ret = new ArrayList<>();
        if (className.equals(Order_head.class.getSimpleName())) {
            ret.add("buyer_address1");
            ret.add("buyer_address2");
            ret.add("buyer_checkout_message");
            ret.add("buyer_city");
            ret.add("buyer_country");
            ret.add("buyer_email");
            ret.add("buyer_fax");
            ret.add("buyer_name");
            ret.add("buyer_phone");
            ret.add("buyer_province");
            ret.add("buyer_vat");
            ret.add("buyer_zip");
            // The _dd fields are the delivery-address variants that buildOrderBundle fills
            // alongside the plain buyer fields.
            ret.add("buyer_address1_dd");
            ret.add("buyer_address2_dd");
            ret.add("buyer_city_dd");
            ret.add("buyer_fax_dd");
            ret.add("buyer_name_dd");
            ret.add("buyer_phone_dd");
            ret.add("buyer_province_dd");
            ret.add("buyer_zip_dd");                        
            ret.add("buyer_user_id");
            // code holds the marketplace order id that buildOrderBundle stores, so it must stay as
            // downloaded.
            ret.add("code");
            ret.add("code_number");
            ret.add("currency");
            ret.add("date_order");
            ret.add("date_payment");
            ret.add("date_shipping");
            ret.add("marketplace_country");
            ret.add("payment_code");
            ret.add("price");
            ret.add("price_discount_markup");
            ret.add("reference_1");
            ret.add("shipping_code");
            ret.add("shipping_note");
            ret.add("shipping_price");
            ret.add("status");
            ret.add("weight");
        } else if (className.equals(Order_row.class.getSimpleName())) {
            // Row fields locked here include product_id, which holds the marketplace order line id
            // and is sent back as the line identifier by the acceptance, shipment and cancellation
            // methods.
            ret.add("category_id");
            ret.add("category_code");
            ret.add("category_name");
            ret.add("date_payment");
            ret.add("date_shipping");
            ret.add("image_url");
            ret.add("price");
            ret.add("price_discount_markup");
            ret.add("price_total");
            ret.add("product_id");
            ret.add("quantity");
            ret.add("refund_price");
            ret.add("shipping_code");
            ret.add("shipping_price");
            ret.add("sku");
            ret.add("sku_parent");
            ret.add("title");
            ret.add("tracking");
            ret.add("transaction_id");
        }
        return ret;
    }
    /**
     * A new empty map is returned on each call, so no GPSR setting fields are offered for this
     * channel.
     */
    public static Map<String, Map<String, FieldSettingConstraint>> getGpsrSettingKeys() {
        return new HashMap<>();
    }

    public APIServer getApiServer() {
        return apiServer;
    }

    /**
     * Tests the credentials by downloading the last seven days of orders with a new SystemBundle.
     * Only RuntimeException is caught: it is stored through setFailureException and the method
     * returns false. Any successful download returns true, even if it contains no orders.
     */
    @Override
    public Boolean checkCredential() {
        try {
            getOrders(new SystemBundle());
            return true;
        }catch (RuntimeException re) {
            // The caller can read this stored exception to see why the check failed.
            this.setFailureException(re);
            return false;
        }
    }

    /**
     * Processes every listing in the bundle and returns the same bundle. Results are written into
     * each Listing's status and message fields, so the returned bundle carries the outcome.
     * Exceptions from submitListings pass to the caller unchanged.
     */
    @Override
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        try {
            
            submitListings(listingsBundle);
            
            return listingsBundle;
        } catch (Exception ex) {
            throw ex;
        }
    }
    /**
     * Handles listings in two passes. The first pass turns every "insert" into a new offer. The
     * second routes every other listing by its action: "close" or "delete" removes the offer,
     * "none" is rejected without a call, and anything else is a quantity-only update under the
     * LIGHT update type or a full offer resend otherwise. Inserts therefore run before updates
     * whatever their order in the bundle. Each helper catches its own errors, so one bad listing
     * does not stop the rest. The returned request id stays empty.
     */
    private String submitListings(
            ListingsBundle listingsBundle
            ) throws Exception {
        String requestId = "";
        // The literal comes first in equals, so a listing with a null action is simply not an
        // insert and falls into the update pass.
        List<ListingBundle> toInsert = listingsBundle.getListingBundles().stream()
            .filter(lb -> "insert".equals(lb.getListing().getAction()))
            .toList();
        if (!toInsert.isEmpty()) {
            toInsert.forEach(lb -> {
                submitOffer(lb, listingsBundle);
            }); 
        }
        List<ListingBundle> toUpdate = listingsBundle.getListingBundles().stream()
            .filter(lb -> !"insert".equals(lb.getListing().getAction()))
            .toList();
        if (!toUpdate.isEmpty()) {
            // When the bundle names no update type, FULL is used, and every non-delete update
            // resends the whole offer.
            ListingsBundle.UpdateType updateType = listingsBundle.getUpdatetType().orElse(ListingsBundle.UpdateType.FULL);
            toUpdate.forEach(lb -> {
                // "close" and "delete" both lead to the same offer deletion.
                if (Arrays.asList("close", 
                        "delete").contains(lb.getListing().getAction())) {
                    deleteOffer(lb, listingsBundle);
                } else if ("none".equals(lb.getListing().getAction())) {
                    lb.getListing().setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                    lb.getListing().setMessage_content("Status not allowed on update offer");
                    lb.getListing().setMessage_class("error");
                    lb.getListing().setStatus("done");
                } else if (updateType == ListingsBundle.UpdateType.LIGHT) {
                    updateStock(lb, listingsBundle);
                } else {
                    submitOffer(lb, listingsBundle);
                }
            });
        }
        return requestId;
    }
    /**
     * Reads the listing's current driver data, sets its REQUESTID property to the given id, and
     * writes the data back onto the listing.
     */
    private void saveListingSubmissionData(Listing listing, String reportId) {
        ListingDriverData driver_data = getDriverData(listing);
        driver_data.set(ListingDriverData.Property.REQUESTID, reportId);
        updateDriverData(listing, driver_data);
    }

        /**
         * Each operation gets new parameters that carry the credential's key and secret plus the
         * current time in whole seconds; for example, 1234567 ms becomes 1234 s. Callers add the
         * per-call id with setSValue. The batch methods build one instance and overwrite its
         * sValue for each item, so the whole batch shares the timestamp taken when it started.
         */
        private RequestParameters buildRequestParameters() {
                RequestParameters params = new RequestParameters();
                params.setClientKey(credentialBundle.getCredential().getApi_key());
                params.setClientSecret(credentialBundle.getCredential().getApi_key_secret());
                params.setTimestampSec(System.currentTimeMillis() / 1000);
                return params;
        }
        
        
    /**
     * Sends only the listing's quantity for its SKU. On success the listing is marked active with
     * a rebuilt URL. Any failure, including a null quantity, stores the exception message as a
     * pre-send error. The status becomes "done" in both cases, so the listing is not retried
     * within this run.
     */
    private void updateStock(ListingBundle listingBundle, ListingsBundle listingsBundle) {
        Listing listing = listingBundle.getListing();
        try {
            
            // intValue drops any fraction of the stored quantity, so 3.9 is sent as 3. A null
            // quantity throws here, and the outer catch records it.
            UpdateStockQuantityRequest payload = new UpdateStockQuantityRequest(
                                    listingBundle.getListing().getQuantity().intValue()
            );
            try {
                // Storing the request payload has its own try, so a failure to serialize or save
                // it is only logged and the stock update still goes out.
                this.saveListingPayloadRequest(listingBundle.getListing(), 
                        om.convertValue(payload, ObjectNode.class));
            } catch (Exception ex) {
                logger.error("error loggin update stock metro payload", ex);
            }
            
            
            RequestParameters params = buildRequestParameters();
            // The SKU tells the API which offer's stock to change.
            params.setSValue(listingBundle.getListing().getSku());
            
            
            this.apiServer.updateStockQuantity(   params, payload);
            // Reached only when updateStockQuantity returns without throwing.
            listing.setActive(1);
            setListingUrl(listingBundle);
            listing.setStatus("done");
        } catch (Exception ex) {
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_class("error");
            listing.setMessage_content(ex.getLocalizedMessage());
            listing.setStatus("done");            
        }                                
    }
        
    /**
     * Creates or fully replaces the offer built from the listing. The mid returned by the
     * marketplace becomes listing_id, the same field getListings fills from downloaded offers, and
     * the response body is saved as the listing's payload response. Any exception, whether from
     * building, sending or saving, ends in a pre-send error with status "done".
     */
    private void submitOffer(ListingBundle listingBundle, ListingsBundle listingsBundle) {
        Listing listing = listingBundle.getListing();
        try {
            ApiOffer apiOffer = buildApiOffer(listingBundle, listingsBundle);
            // The request payload is stored before the call, so it is kept even when the API then
            // rejects the offer.
            try {
                this.saveListingPayloadRequest(listing, 
                        om.convertValue(apiOffer, ObjectNode.class));       
            } catch (Exception ex) {
                logger.error("error loggin offer metro payload", ex);
            }
            
            
            
            RequestParameters params = buildRequestParameters();
            
            ApiResponse<ApiOffer> response = this.apiServer.submitOffer(params,apiOffer);
            // A null response object throws here, and the catch records it as the listing's error.
            listing.setListing_id(response.getObj().getMid());
            listing.setActive(1);
            setListingUrl(listingBundle);
            this.saveListingPayloadResponse(listing, 
                    new ObjectMapper().writeValueAsString(response.getObj()));      
            listing.setStatus("done");
        } catch (Exception ex) {
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_class("error");
            listing.setMessage_content(ex.getLocalizedMessage());
            listing.setStatus("done");            
        }                     
    }    
    /**
     * Sets the listing URL through the public overload. That overload builds the URL from the
     * product EAN alone, although the merchant id and channel code are passed to it.
     */
    private void setListingUrl(ListingBundle listingBundle) throws Exception {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        listing.setUrl(setListingUrl(listing, product, 
                credentialBundle.getCredential().getMerchant_id(), credentialBundle.getChannel().getChannel_code()));       
    }    
    /**
     * Returns a fixed search address with the EAN appended as the query. For example, EAN
     * 8000000000001 gives the base address followed by those digits. A null EAN is appended as the
     * text "null" by string concatenation.
     */
    public String setListingUrl(Listing listing, Product product, String merchantId, String channelCode) {
        String baseListingUrl = "https://www.metro.it/marketplace/search?q=";
        baseListingUrl += (product.getEan());
        return baseListingUrl;
    }    
    /**
     * Removes the offer for the listing's SKU in the region derived from the channel code, with
     * that region used as both origin and destination. On success the listing id and URL are
     * cleared and the listing becomes inactive. On failure they are kept and the error message is
     * stored. The status ends "done" either way.
     */
    private void deleteOffer(ListingBundle listingBundle, ListingsBundle listingsBundle) {
        Listing listing = listingBundle.getListing();
        try {
            RegionEnum region = RegionEnum.fromChannelCode(listingBundle.getChannel().getChannel_code());
            DeleteOfferRequest payload = new DeleteOfferRequest();
            payload.setSku(listingBundle.getListing().getSku());
            payload.setDestination(region);
            payload.setOrigin(region);
            // Storing the deletion payload is kept apart from the call, so a failure here is only
            // logged and the deletion is still sent.
            try {
                this.saveListingPayloadRequest(listingBundle.getListing(), 
                        om.convertValue(payload, ObjectNode.class));
            } catch (Exception ex) {
                logger.error("error logging offer metro deletion payload", ex);
            }
            
            
            
            RequestParameters params = buildRequestParameters();
            
            this.apiServer.deleteOffer(params, payload);
            listing.setListing_id("");
            listing.setActive(0);
            listing.setUrl("");
            listing.setStatus("done");
        } catch (Exception ex) {
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_class("error");
            listing.setMessage_content(ex.getLocalizedMessage());
            listing.setStatus("done");            
        }                             
    } 
    /**
     * Maps a product and its listing to an offer. The GTIN comes from the EAN, the manufacturer
     * from the brand, and the listing price is sent as the net price in the channel's currency.
     * Origin and destination are both the channel's region, and the offer is always sent active. A
     * null listing quantity throws here, and submitOffer reports it as the listing error.
     */
    private ApiOffer buildApiOffer(ListingBundle listingBundle, ListingsBundle listingsBundle) {
        Product product = listingBundle.getProduct();
        Listing listing = listingBundle.getListing();
        ShippingSetting shippingSetting = listingBundle.getShippingSetting();
        String currency = listingBundle.getChannel().getCurrency();
        RegionEnum region = RegionEnum.fromChannelCode(listingBundle.getChannel().getChannel_code());
        
        ApiOffer offer = new ApiOffer();
        offer.setGtin(product.getEan());
        offer.setSku(listing.getSku());
        offer.setMpn(product.getMpn());
        offer.setManufacturer(product.getBrand());
        offer.setQuantity(listing.getQuantity().intValue());
        offer.setNetPrice(new ApiMoney(listing.getPrice(), currency));
        // Processing time 5 and maximum processing time 10 are fixed for every offer and are not
        // read from any setting.
        offer.setProcessingTime(5);
        offer.setMaxProcessingTime(10);
        offer.setDestination(region);
        offer.setOrigin(region);
        offer.setIsActive(Boolean.TRUE);
        // A shipping group is sent only when the shipping setting exists and its marketplace_rule
        // is not blank; otherwise the offer carries none.
        if (shippingSetting != null && StringUtils.isNotBlank(shippingSetting.getMarketplace_rule())) {
            offer.setShippingGroupName(shippingSetting.getMarketplace_rule());
        }
        return offer;
    }
    /**
     * Builds a catalogue product from the local product. Title and description go into the Italian
     * name and description fields, the channel code is the only marketplace, and the category
     * comes from the shop category mapping. Errors are not thrown: the listing gets a pre-send
     * error with status "done" and the method returns null, so a caller must check for null before
     * use.
     */
    private ApiProduct buildApiProduct(ListingBundle listingBundle, ListingsBundle listingsBundle) {
        
        Listing listing = listingBundle.getListing();
        try {
            Product product = listingBundle.getProduct();
            Shop_category_map shop_category_map = listingBundle.getShop_category_map();
            ApiProduct apiProduct = new ApiProduct();
            apiProduct.setGtin(product.getEan());
            apiProduct.setBrand(product.getBrand());
            apiProduct.setProductNameIt(product.getTitle()); // multilang todo
            apiProduct.setDescriptionIt(product.getDescription()); // multilang todo
            // The product's own quantity is used here, while offers send the listing quantity.
            apiProduct.setQuantity(product.getQuantity().longValue()); 
            apiProduct.setMarketplaces(List.of(listingBundle.getChannel().getChannel_code()));
            apiProduct.setMpn(product.getMpn());
            apiProduct.setProductCategory(shop_category_map.getChannel_category());
            // Reads image slots 1 through 9, drops blank ones and trims the rest, keeping slot
            // order. For example, slot 1 " a.jpg", slot 2 empty and slot 3 "b.jpg " give [a.jpg,
            // b.jpg].
            apiProduct.setImages(IntStream.rangeClosed(1, 9)
                .mapToObj(i -> product.getUrl_image(i))
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .toList());
            // Runs after all other fields are set, so an override of manageGpsrData can read or
            // change any of them.
            manageGpsrData(listingBundle, apiProduct, listingsBundle.getLocCountryMap());
            return apiProduct;
        } catch (Exception e) {
            listing.setMessage_class("error");
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_content("Error while building product data: %s".formatted(e.getMessage()));
            listing.setStatus("done");
            return null;
        }
    }
    
    /**
     * Protected so that a subclass can add GPSR data to the product; in this class it leaves the
     * product as it is.
     */
    protected void manageGpsrData(ListingBundle lb, ApiProduct apiProduct, ListingsBundle.LocCountryMap locCountryMap) {
        
    }

    private void addGpsrManufacturer(ApiProduct apiProduct, GpsrContainer gpsrContainer, ListingsBundle.LocCountryMap locCountryMap) {
        
             
    }
    
    /**********************************************************************************************
     **************************************        ORDERS      ************************************
     **********************************************************************************************/
    private ListingsBundle readListingsReport(SystemBundle systemBundle, 
            ListingsBundle listingsBundle, String requestId) throws Exception {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        RequestParameters params = buildRequestParameters();
        params.setSValue(requestId);
        return ret;
    }
    /**
     * Downloads one order by its marketplace id and returns a bundle holding just that order.
     * Unlike getOrders, an API or mapping error here is thrown to the caller.
     */
    public OrdersBundle getOrder(String orderId) throws Exception {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        RequestParameters params = buildRequestParameters();
        params.setSValue(orderId);
        ApiResponse<ApiOrder> apiOrderResponse = this.apiServer.
                getOrder(params );
        ret.getOrderBundles().add(buildOrderBundle(apiOrderResponse.getObj()));        
        return ret;
    }

    /**
     * The window runs from seven days before the call to the moment of the call.
     */
    public OrdersBundle getOrders(SystemBundle systemBundle) {
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();          
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();
        return getOrders(systemBundle, from, to);
    }
    /**
     * Asks for the order statuses in the window, then fetches each full order with one call per
     * order. The window applies to creation or last update, depending on the system bundle's flag.
     * The query asks for up to 10000 entries in a single call. A failure on one order is written
     * to the driver logger and that order is left out, so the result can hold fewer orders than
     * were listed.
     */
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        RequestParameters params = buildRequestParameters();
        OrdersQueryRequest query = new OrdersQueryRequest();        
            query.setLimit(10000);
        if (systemBundle.getOrderDownloadByDateCreated()) {            
            query.setCreatedFrom(fromDate);
            query.setCreatedTo(toDate);
        } else {            
            query.setUpdatedFrom(fromDate);
            query.setUpdatedTo(toDate);
        }
        ApiResponse<List<ApiOrderStatus>> response = this.apiServer.getOrders(
                params, query);
        // A null or empty status list gives an empty bundle without further calls.
        if (CollectionUtils.isNotEmpty(response.getObj()) ) {
            response.getObj().forEach(o -> {
                // The shared parameters are overwritten with each order id just before that
                // order's call, which works because the list's forEach runs the orders one at a
                // time.
                params.setSValue(o.getOrderId());
            try {
                ApiResponse<ApiOrder> apiOrderResponse = this.apiServer.
                        getOrder(params );
                ret.getOrderBundles().add(buildOrderBundle(apiOrderResponse.getObj()));
            } catch (Exception ex) {
                // When no driver logger is present, nothing is recorded for the failed order.
                getDriverLogger().ifPresent(dl -> {
                    dl.error("Failed download order %s: %s".formatted(o.getOrderId(), 
                    ex.getLocalizedMessage(), ex));
                });
            }                
            });
        }
        return ret;
    }
    
    /**
     * Maps one API order to an order head and its rows. The raw order JSON is saved first, and a
     * failure there is only logged. The head takes the order id as code, the payment method name
     * (empty string as fallback), the creation date, the status's getSrCode value, the total
     * amount and the shipping cost (0 as fallback). Buyer tax, email and e-invoice codes follow.
     * Tracking and courier come from the first row, so the order must have at least one line.
     */
    private OrderBundle buildOrderBundle(ApiOrder apiOrder) {
        Order_head oh = new Order_head();
        try {
            this.saveOrderHeadPayloadResponse(oh, om.writeValueAsString(apiOrder));       
        } catch (Exception ex) {
            logger.error("error logging order metro payload", ex);
        }
        oh.setCode(apiOrder.getOrderId());
        oh.setPayment_code(CommonUtils.<ApiPayment, String>getOrDefault(apiOrder.getPayment(), 
                p -> p.getMethod().toString(), ""));
        oh.setDate_order(apiOrder.getCreated());
        oh.setStatus(apiOrder.getStatus().getSrCode());
        apiOrder.getFinancialDetails();
        oh.setPrice(apiOrder.getTotal().getAmount());
        oh.setShipping_price(CommonUtils.<ApiMoney, Double>getOrDefault(apiOrder.getShippingCost(), 
                s -> s.getAmount(), (double) 0));
        
        // The buyer details must be present; buyer_vat, email, fiscal code and e-invoice
        // destination code all come from this object.
        ApiBuyerDetails buyer = apiOrder.getBuyerDetails();
        oh.setBuyer_vat(buyer.getCompanyVat());
        oh.setBuyer_email(buyer.getEmail());
        oh.setBuyer_fiscal_code(CommonUtils.<ApiTaxNumber, String>getOrDefault(buyer.getTaxNumber(), t -> t.getValue(), ""));
        oh.setBuyer_invoice_ecode(CommonUtils.<ApiEInvoice, String>getOrDefault(buyer.getEInvoice(), e -> e.getDestinationCode(), ""));
        
        // Name rule: if the address has neither a last name nor a company name, the buyer's own
        // last and first names are used. If it has only a company name, that is used. Otherwise
        // the address's last name comes before its first name, so last "L" and first "F" give "L
        // F".
        ApiAddress billingAddress = buyer.getAddress().getBilling();
        // Without this address block, the buyer address fields stay unset.
        if (billingAddress != null) {
            if (StringUtils.isEmpty(billingAddress.getLastName()) && StringUtils.isEmpty(billingAddress.getCompanyName())) {
                oh.setBuyer_name(buyer.getLastName() +" "+ buyer.getFirstName());
            } else if (StringUtils.isEmpty(billingAddress.getLastName())) {
                oh.setBuyer_name(billingAddress.getCompanyName());
            } else {
                oh.setBuyer_name(billingAddress.getLastName() +" "+ billingAddress.getFirstName());    
            }
            oh.setBuyer_address1(billingAddress.getAddressLine1());
            oh.setBuyer_address2(billingAddress.getAddressLine2());
            oh.setBuyer_province(billingAddress.getStateOrProvince());
            oh.setBuyer_city(billingAddress.getCity());
            oh.setBuyer_country(billingAddress.getCountry());
            oh.setBuyer_zip(billingAddress.getZipCode());            
        }
        
        // Fills the _dd delivery fields from this address using the same name rule as above. Only
        // this block sets a phone number.
        ApiAddress shippingAddress = buyer.getAddress().getBilling();
        if (shippingAddress != null) {
            if (StringUtils.isEmpty(shippingAddress.getLastName()) && StringUtils.isEmpty(shippingAddress.getCompanyName())) {
                oh.setBuyer_name_dd(buyer.getLastName() +" "+ buyer.getFirstName());
            } else if (StringUtils.isEmpty(shippingAddress.getLastName())) {
                oh.setBuyer_name_dd(shippingAddress.getCompanyName());
            } else {
                oh.setBuyer_name_dd(shippingAddress.getLastName() +" "+ shippingAddress.getFirstName());    
            }
            oh.setBuyer_address1_dd(shippingAddress.getAddressLine1());
            oh.setBuyer_address2_dd(shippingAddress.getAddressLine2());
            oh.setBuyer_province_dd(shippingAddress.getStateOrProvince());
            oh.setBuyer_city_dd(shippingAddress.getCity());
            oh.setBuyer_country_dd(shippingAddress.getCountry());
            oh.setBuyer_zip_dd(shippingAddress.getZipCode());
            oh.setBuyer_phone_dd(shippingAddress.getPhone());
        }
        
        List<Order_row> order_rows = new ArrayList<>();
        // Rows keep the order of the API's order lines.
        apiOrder.getOrderLines().forEach(ol -> order_rows.add(buildOrderRow(ol)));
        // The first line's tracking and courier stand for the whole order. An order with no lines
        // makes get(0) throw, and getOrders then logs that order and skips it.
        oh.setTracking(order_rows.get(0).getTracking());
        oh.setCourier_code(order_rows.get(0).getCourier_code());
        OrderBundle ob = new OrderBundle();
        ob.setOrder_head(oh);
        ob.setOrder_rows(order_rows);
        return ob;
    }
    
    /**
     * Maps one order line to a row. The order line id is stored as product_id because the
     * acceptance, shipment and cancellation calls send it back as the line identifier. Prices use
     * gross amounts. price_total adds the gross subtotal to the gross shipping: a subtotal of 20.0
     * and shipping of 5.0 give 25.0, with shipping_price 5.0. The financial details must be
     * present, including unit price, subtotal and shipping.
     */
    private Order_row buildOrderRow(ApiOrderLine orderLine) {               
        Order_row or = new Order_row();
        or.setBrand(orderLine.getManufacturer());
        or.setQuantity(orderLine.getQuantity());
        or.setSku(orderLine.getSku());
        or.setTitle(orderLine.getProductName());
        or.setProduct_id(orderLine.getOrderLineId());
        
        ApiOrderLineFinancialDetails financialDetails = orderLine.getFinancialDetails();
        or.setVat_perc(financialDetails.getVatRate());
        or.setPrice(financialDetails.getUnitPrice().getGross().getAmount());
        or.setPrice_total(financialDetails.getSubTotal().getGross().getAmount() + 
                financialDetails.getShipping().getGross().getAmount());
        // The discount is the total discount amount for the line, with 0 as the fallback passed to
        // getOrDefault.
        or.setPrice_discount_markup(CommonUtils.<ApiDiscount, Double>getOrDefault(orderLine.getDiscount(),
                d -> d.getTotal().getAmount(), (double) 0));        
        or.setShipping_price(financialDetails.getShipping().getGross().getAmount());
        // Only the first tracking counts. A non-blank custom carrier text is used in preference to
        // the carrier enum's code.
        ApiOrderTracking tracking = CollectionUtils.isNotEmpty(orderLine.getTrackings())?
                orderLine.getTrackings().get(0) : null;
        if (tracking != null) {
            or.setTracking(tracking.getTrackingId());
            or.setCourier_code(StringUtils.isNotBlank(tracking.getCustomCarrier())?
                    tracking.getCustomCarrier(): tracking.getCarrier().getCode());
        }
        List<ApiRefund> refunds = orderLine.getRefunds();
        // Refund price is the sum of all refund amounts, so 3.0 and 4.5 give 7.5. With no refunds
        // the field is left unset.
        if (CollectionUtils.isNotEmpty(refunds)) {
            or.setRefund_price(refunds.stream().map(ApiRefund::getAmount).
                    mapToDouble(ApiMoney::getAmount).
                    filter(Objects::nonNull).sum());
        }        
        return or;
    }

    /**
     * Confirms every row of every order, with one API call per row using the row's product_id as
     * the line id. Row failures are gathered for each order and joined with newlines into the
     * head's status_message, as in "Order_row.id=12: message". Orders with no failures keep their
     * status_message as it was. The same bundle is returned.
     */
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle,OrdersBundle ordersBundle) throws Exception{
        OrdersBundle ret = ordersBundle;
        RequestParameters params = buildRequestParameters();
        
        ordersBundle.getOrderBundles().forEach(ob -> {
            List<String> errors = new ArrayList<>();
            ob.getOrder_rows().forEach( row -> {
        try {
            // The shared parameters are overwritten with each row's line id before its call, so
            // rows must be sent one after another.
            params.setSValue(row.getProduct_id());
            this.apiServer.confirmOrderLine(
                    params);                
        } catch (Exception ex) {
            errors.add("Order_row.id=%d: %s".formatted(row.getId(), ex.getLocalizedMessage()));
        }            
                
            });
            if (CollectionUtils.isNotEmpty(errors)) {
                ob.getOrder_head().setStatus_message(StringUtils.join(errors, "\n"));
            }
        });
        return ret;
        
    }
    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception{
        // TODO marketplace API call        
        return ordersBundle;
    }

    /**
     * Ships every row of each order with a single tracking taken from the order head. If the
     * bundle's couriers map knows the head's courier code, the code is first replaced by that
     * Courier's code, or by its name when the code is blank. The result is then looked up in
     * CourierEnum. On a match the enum is sent with no custom carrier; otherwise the raw code is
     * sent as the custom carrier text. Row errors are gathered into status_message as in
     * setOrdersAcceptance.
     */
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        OrdersBundle ret = ordersBundle;
        RequestParameters params = buildRequestParameters();
        
        ordersBundle.getOrderBundles().forEach(ob -> {
            List<String> errors = new ArrayList<>();
            String courier_code = ob.getOrder_head().getCourier_code();
            // A null couriers map, or a code missing from it, leaves the head's courier code
            // unchanged for the lookup below.
            if (ordersBundle.couriers != null && ordersBundle.couriers.containsKey(courier_code)) {
                Courier courier = ordersBundle.couriers.get(courier_code);
                courier_code = StringUtils.isNotBlank(courier.getCode())?
                        courier.getCode() : courier.getName();
            }
            CourierEnum codCourier = CourierEnum.fromSrCode(courier_code);
            // One request is built per order and reused for all its rows, so every line of the
            // order gets the same tracking number and carrier.
            ShipOrderLineRequest request = new ShipOrderLineRequest();
            request.setTrackings(new ArrayList<>());
            request.getTrackings().add(new ApiOrderTracking(ob.getOrder_head().
                    getTracking(), codCourier, codCourier!=null? null : courier_code));
            ob.getOrder_rows().forEach( row -> {
        try {
            params.setSValue(row.getProduct_id());
            this.apiServer.shipOrderLine(
                    params, request);                
        } catch (Exception ex) {
            errors.add("Order_row.id=%d: %s".formatted(row.getId(), ex.getLocalizedMessage()));
        }            
                
            });
            if (CollectionUtils.isNotEmpty(errors)) {
                ob.getOrder_head().setStatus_message(StringUtils.join(errors, "\n"));
            }
        });
        return ret;        
    }

    /**
     * Cancels every row of every order, always giving the reason "rejected". Row errors are
     * gathered per order into status_message in the same format as the other order actions.
     */
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        OrdersBundle ret = ordersBundle;
        RequestParameters params = buildRequestParameters();
        
        // The request content never changes, so one instance serves all orders and rows.
        CancelOrderLineRequest request = new CancelOrderLineRequest();
        request.setCancellationReason(OrderCancellationReasonEnum.rejected);
        
        ordersBundle.getOrderBundles().forEach(ob -> {
            List<String> errors = new ArrayList<>();
            
            ob.getOrder_rows().forEach( row -> {
        try {
            params.setSValue(row.getProduct_id());
            this.apiServer.cancelOrderLine(
                    params, request);                
        } catch (Exception ex) {
            errors.add("Order_row.id=%d: %s".formatted(row.getId(), ex.getLocalizedMessage()));
        }            
                
            });
            if (CollectionUtils.isNotEmpty(errors)) {
                ob.getOrder_head().setStatus_message(StringUtils.join(errors, "\n"));
            }
        });
        return ret;        
    }
    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // TODO marketplace API call        
        return ordersBundle;
    }
    
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
        // TODO marketplace API call
        return ordersBundle;                
    }
   
    /**********************************************************************************************
     **************************************        MESSAGES       **********************************
     **********************************************************************************************/
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        List<Shop_message> ret =  new ArrayList<>();
        // TODO marketplace API call
        return ret;
    }
    /**********************************************************************************************
     **************************************        listings       **********************************
     **********************************************************************************************/
    @Override
        public List<Channel_category> getChannelCategories() {
                // Downloads the categories for the current channel code and flattens them into
                // rows under a synthetic root. A first recursive pass creates one row per category
                // with its level, parent and commission fee. A second pass builds ":"-joined id
                // paths and " > "-joined name paths by walking up the parents, and marks a row as
                // a leaf when no row names it as parent. A last pass rebuilds the id paths of leaf
                // rows.
                RequestParameters params = buildRequestParameters();
        params.setSValue(credentialBundle.getChannel().getChannel_code());
                List<ApiCategory> channelCategories = apiServer.getCategories(params).getObj();
                // The level-0 root is keyed by MP_1ST_CATEGORY_TREE_ID, and categories without a
                // parent id attach to it.
                Channel_category root = new Channel_category();
                root.setCategory_level(0);
                root.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
                root.setPath_id(MP_1ST_CATEGORY_TREE_ID);
                root.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
                root.setName(MP_1ST_CATEGORY_TREE_NAME);
                root.setIs_leaf(0);
                root.setChannel(this.credentialBundle.channel.getId());
                // Rows are keyed by category id in discovery order, depth-first with parents
                // before children. A repeated id replaces the earlier row but keeps its first
                // position.
                LinkedHashMap<String, Channel_category> allCategoryRow = new LinkedHashMap<>();
                allCategoryRow.put(MP_1ST_CATEGORY_TREE_ID, root);
                // An anonymous class is used rather than a lambda so that accept can call itself
                // for child categories.
                BiConsumer<ApiCategory, Channel_category> recursiveExtractor = new BiConsumer<ApiCategory, Channel_category>() {
                        @Override
                        public void accept(ApiCategory  apiCat, Channel_category parent) {                                
                                // Only the first listed parent id counts; a missing or empty list
                                // attaches the category to the root id.
                                String parent_code = CollectionUtils.isNotEmpty(apiCat.getParentIds())?
                                        apiCat.getParentIds().get(0) : "";
                                if (parent_code.equals("")) parent_code = root.getCategory_id();
                                // The level is one more than that of the row the walk came from,
                                // so top-level categories get 1 and their grandchildren get 3.
                                Integer level = parent.getCategory_level()+1;
                                String code = apiCat.getId();
                                String label = apiCat.getName();
                                Channel_category current = new Channel_category();
                                current.setCategory_level(level);
                                current.setCategory_id(code);
                                current.setParent_id(parent_code);
                                // Both paths are set to the bare code for now; the later pass
                                // replaces them.
                                current.setPath_id(code);
                                current.setPath_name(code);
                                current.setName(label);
                                current.setIs_leaf(0);
                                current.setChannel(credentialBundle.channel.getId());
                                // A category without its own commission fee takes its parent's
                                // sale fee, so a fee set higher in the tree carries down to its
                                // descendants.
                                current.setSale_fee_perc(apiCat.getCommissionFee() == null? 
                                        parent.getSale_fee_perc().doubleValue() : 
                                        apiCat.getCommissionFee().doubleValue());
                                allCategoryRow.put(code, current);
                                if (CollectionUtils.isNotEmpty(apiCat.getChildren())) {
                                        for (ApiCategory child : apiCat.getChildren()) {
                                                accept(child, current);
                                        }
                                }
                        }
                };

                // Each top-level category from the API is walked depth-first, starting from the
                // root.
                channelCategories.forEach(cc -> recursiveExtractor.accept(cc,root));

                List<Channel_category> res = new ArrayList<>(allCategoryRow.values());
                Map<String, Channel_category> map = res.stream()
                        .collect(Collectors.toMap(Channel_category::getCategory_id, Function.identity()));
                // Holds every id that some row names as its parent; a row is a leaf exactly when
                // its own id is absent from this set.
                Set<String> parents = res.stream().map(Channel_category::getParent_id)
                        .collect(Collectors.toSet());
                // build paths and assign leaf status
                res.forEach(cc -> {
                        // Rows with an empty parent id use their own id and name as their paths.
                        if (cc.getParent_id().equals("")) {
                                cc.setParent_id("");
                                cc.setPath_id(cc.getCategory_id());
                                cc.setPath_name(cc.getName());
                        } else {
                                // Walks up through the map until a parent id is not found,
                                // collecting ids and names, then reverses both lists into top-down
                                // order. For example, root R with category 10 and its child 20
                                // gives path_id "R:10:20" and a path_name of the three names
                                // joined by " > ".
                                Channel_category parent = map.get(cc.getParent_id());
                                cc.setParent_id(parent.getCategory_id());
                                List<String> pathList = new ArrayList<String>();
                                List<String> pathNameList = new ArrayList<String>();
                                pathList.add(cc.getCategory_id());
                                pathNameList.add(cc.getName());
                                while(parent!=null) {
                                        pathList.add(parent.getCategory_id());
                                        pathNameList.add(parent.getName());                                
                                        parent = map.get(parent.getParent_id());
                                }
                                Collections.reverse(pathList);
                                Collections.reverse(pathNameList);
                                cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));
                                cc.setPath_name(pathNameList.stream().collect(Collectors.joining(" > ")));
                        }
                        // For example, category 10 with child 20 stays non-leaf, while 20 becomes
                        // a leaf.
                        if (parents.contains(cc.getCategory_id())) {
                                cc.setIs_leaf(0);
                        } else {
                                cc.setIs_leaf(1);
                        }
                });

                // Leaf rows get their path_id rebuilt by the same upward walk, while their
                // path_name is kept from the pass above.
                res.stream().filter(cc -> cc.getIs_leaf()==1).forEach(cc -> {
                        Channel_category parent = map.get(cc.getParent_id());
                        cc.setParent_id(parent.getCategory_id());
                        List<String> pathList = new ArrayList<String>();
                        pathList.add(cc.getCategory_id());
                        while(parent!=null) {
                                pathList.add(parent.getCategory_id());
                                parent = map.get(parent.getParent_id());
                        }
                        Collections.reverse(pathList);
                        cc.setPath_id(pathList.stream().collect(Collectors.joining(":")));

                });

                // The rows are returned in discovery order with the root first.
                return res;
        }

    /**
     * Downloads all active offers once and groups them by origin region. For each channel it then
     * fetches the products for that region's country and turns each of the region's offers into a
     * ListingBundle, enriched with product data matched by GTIN. Offers without an origin are
     * dropped. Channels without offers are logged and skipped. The credential bundle's channel is
     * switched to each channel in turn and stays on the last channel of the list.
     */
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        RequestParameters params = buildRequestParameters();
        OffersQueryRequest request = new OffersQueryRequest();
            request.setStatus(OfferStatusEnum.active);
            // Up to 10000 active offers are requested in one call.
            request.setLimit(10000);
        List<ApiOffer> apiOffers = this.apiServer.getOffers(
                    params, request).getObj();
        Map<RegionEnum, List<ApiOffer>> offersByOrigin = apiOffers.stream().
                filter(o -> o.getOrigin() != null).
                collect(Collectors.groupingBy(ApiOffer::getOrigin));
        for (Channel channel : channels) {
            // This must happen before bundles are built, because each listing takes its channel
            // from the credential bundle.
            credentialBundle.setChannel(channel);
            RegionEnum region = RegionEnum.fromChannelCode(channel.getChannel_code());
            List<ApiOffer> regionOffers = offersByOrigin.get(region);
            if (CollectionUtils.isEmpty(regionOffers)) {
                getDriverLogger().ifPresent(dl -> dl.info("No offers for channel %s".formatted(channel.getChannel_code())));
                continue;
            }           
            ProductsQueryRequest requestProducts = new ProductsQueryRequest();
            requestProducts.setLimit(10000);            
            // Products are filtered by the region's country, so each channel's offers are matched
            // only against products for that market.
            requestProducts.setTargetMarkets(region.getCountry());
            List<ApiProductInvetory> apiProducts = this.apiServer.getProducts(
                        params, requestProducts).getObj();
            
            // Keys products by GTIN, skipping those without raw data or a GTIN. When two share a
            // GTIN, the one updated later is kept, and on equal times the second one is kept.
            Map<String, ApiProductInvetory> productsByGtin = apiProducts.stream().
                    filter(p -> p.getRawData() != null && p.getRawData().getGtin() != null).
                    collect(Collectors.toMap(
                            p -> p.getRawData().getGtin(),
                            Function.identity(),
                            (p1, p2) -> p1.getUpdatedAt().after(p2.getUpdatedAt()) ? p1 : p2
                    ));
            regionOffers.forEach( o -> {
                try {
                    ListingBundle listingBundle = new ListingBundle();
                    listingBundle.init();
                    listingBundle.setChannel(credentialBundle.getChannel());
                    Listing listing = listingBundle.getListing();
                    Product product = listingBundle.getProduct();
                    Shop_category_map shop_category_map = listingBundle.getShop_category_map();
                    listing.setSku(o.getSku());
                    listing.setTitle(o.getProductName());
                    // A missing quantity becomes 0.0.
                    listing.setQuantity(Optional.ofNullable(o.getQuantity()).map(Number::doubleValue).orElse(0.0)); 
                    // The offer's net price becomes the listing price, matching what buildApiOffer
                    // sends as the net price.
                    listing.setPrice(o.getNetPrice().getAmount());
                    listing.setListing_id(o.getMid());
                    ApiProduct apiProduct = Optional.ofNullable(productsByGtin.get(o.getGtin()))
                        .map(ApiProductInvetory::getRawData)
                        .orElse(null);
                    // An offer with no matching product is still returned, carrying this message
                    // and only the fields taken from the offer itself.
                    if (apiProduct == null) {
                        String error = "No product found with gtin %s for offer %s".formatted(o.getGtin(), o.getSku());
                        getDriverLogger().ifPresent(dl -> dl.info(error));
                        listing.setMessage_content(error);
                    } else {
                        listing.setDescription(apiProduct.getDescription(region));
                        if (CollectionUtils.isNotEmpty(apiProduct.getImages())) {
                            // Image i from the API list is stored in product image slot i,
                            // starting at 0.
                            for (int i = 0 ; i < apiProduct.getImages().size(); i++) {
                                product.setUrl_image(apiProduct.getImages().get(i),i);
                            }
                        }                    
                        product.setBrand(apiProduct.getBrand());
                        product.setMpn(apiProduct.getMpn());
                        product.setEan(apiProduct.getGtin());
                        product.setDescription(apiProduct.getDescription(region));
                        product.setTitle(apiProduct.getProductName(region));
                        // A blank product category leaves the shop category mapping as it came
                        // from init.
                        if (StringUtils.isNotBlank(apiProduct.getProductCategory())) {
                            shop_category_map.setShop_category1(apiProduct.getProductCategory());
                        }
                    }

                    ret.getListingBundles().add(listingBundle);
                } catch (Exception ex) {
                    getDriverLogger().ifPresent(dl -> {
                        dl.error("Failed download offer %s: %s".formatted(o.getGtin(), 
                        ex.getLocalizedMessage(), ex));
                    });
                }
            });           
        }
        return ret;
    }

    /**
     * Runs the same download as getListings, limited to the channel currently held in the
     * credential bundle.
     */
    @Override
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        List<Channel> channels = new ArrayList<>();
        channels.add(this.credentialBundle.getChannel());
        return getListings(systemBundle, channels);
    }
    
    /**
     * Exercises the async session round trip. It prints the pending request id if one is waiting,
     * stores a new id, writes the manager's string form back into the bundle, then reads the
     * manager again and prints the id if it is waiting.
     */
    public static void main(String[] args) throws Exception {
        SystemBundle systemBundle = new SystemBundle();
        AsyncSessionDataManager asyncSessionDataManager = systemBundle.getAsyncSessionDataManager();
        if (asyncSessionDataManager.isWaitingForResponse()) {
            System.out.println(asyncSessionDataManager.getRequestId());
        }
        try {
            String requestId = "abcdef";
            asyncSessionDataManager.setRequestId(requestId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            // In finally, so the manager's state is written back to the bundle even if setting the
            // id throws.
            systemBundle.setAsyncSessionData(asyncSessionDataManager.toString());
        }
        
        // Taken again from the bundle, so the check below sees the state as it was stored by
        // setAsyncSessionData.
        asyncSessionDataManager = systemBundle.getAsyncSessionDataManager();
        if (asyncSessionDataManager.isWaitingForResponse()) {
            System.out.println(asyncSessionDataManager.getRequestId());
        }
        
    }

}

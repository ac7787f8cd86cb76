/*
 * Connects the marketplace framework to a Magento store's REST API, reached at the merchant base
 * URL plus rest/V1/. Orders are fetched page by page and mapped into order bundles. Invoice,
 * shipment, cancel and refund calls go back to the store order by order, and each failure is
 * appended to that order's status message. Listings are downloaded by a page thread that feeds a
 * worker pool, and callers drain the results over repeated calls while progress is kept in the
 * system bundle's async session data. Listing writes run in background threads registered in
 * threadsData, and every request passes through rest(), which manages the cached admin bearer
 * token.
 */
package com.veldeza.marketplace.magento;

import com.google.common.base.Preconditions;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.Shop_category_mapsBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.multithread.DriverMultithreadService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state one credential needs across calls: the category, attribute, attribute set and
 * attribute group caches that are filled on first use, and the two download pools that exist only
 * while an async listing download runs. Because methods such as getShopCategories and getToken are
 * called from worker threads, the methods that build shared caches or fetch the token are
 * synchronized.
 */
public class MagentoDriver extends MarketplaceDriver {

    /**
     * Name of the attribute set that getSrAttributeSetId looks for, ignoring case, and creates
     * when it is missing. Every product and variation payload built here carries that set's id as
     * attribute_set_id.
     */
    public static final String SR_ATTRIBUTE_SET_NAME = "VeldeZa";
    /**
     * Inserted between the merchant base URL and a media file name to build image URLs for order
     * rows, listings and variations. The constructor may replace it with the images_sub_path value
     * from the credential's extra info.
     */
    public String imagesSubPath = "/pub/media/catalog/product";
    
    /**
     * Appended to the merchant base URL before every endpoint in rest(), so the endpoint orders/
     * resolves to the base URL followed by rest/V1/orders/.
     */
    protected String endpointPrefix = "rest/V1/";
    /**
     * Maps category id to category JSON. getShopCategories builds it once from the full tree and
     * adds parent_id, path_id and path_name to each entry; createCategory adds entries it creates
     * or finds.
     */
    protected HashMap<String, JSONObject> shopCategories = null;
    /**
     * Holds the same category objects keyed by lower-cased path_name, so name lookups ignore case.
     * It is derived from shopCategories on first use and kept in step by createCategory.
     */
    protected HashMap<String, JSONObject> shopCategoriesByPathName = null;
    /**
     * Maps product attribute code to attribute JSON. getAttributes loads the first 1000 attributes
     * once, and getAttributeId and getAttributeOptionId extend it as attributes and options are
     * created.
     */
    protected HashMap<String, JSONObject> shopAttributes = null;
    /**
     * Zero means the attribute set has not been resolved yet. getSrAttributeSetId fills it once,
     * and later calls return the cached value without any request.
     */
    protected int srAttributeSetId = 0;
    /**
     * Zero means not resolved yet. getSrAttributeGroupId searches inside srAttributeSetId, so the
     * set id must be filled before this one is first requested.
     */
    protected int srAttributeGroupId = 0;

    /**
     * Single-thread pool that downloads product pages 2 to N and turns each page into listing
     * tasks. It is non-null only during an async download, and it is reset to null once both pools
     * have terminated.
     */
    private DriverMultithreadService<ListingBundle> multithreadService_pageDownload;
    /**
     * Pool of maxThread workers that turn product summaries into ListingBundles. Its bounded queue
     * is drained by getListingsAsync on each poll.
     */
    private DriverMultithreadService<ListingBundle> multithreadService_listingDownload;

    /**
     * Makes the merchant base URL end in a slash so endpoint paths can be appended to it directly.
     * It also clears the stored token so the first request logs in again, and reads the optional
     * max_thread and images_sub_path keys from the credential's extra info JSON.
     */
    public MagentoDriver(CredentialBundle credentialBundle) {
        super(credentialBundle);
        // Listings without an image are excluded by default, unless the base class has already set
        // an explicit value.
        if (excludeListingsWithoutImage == null) {
            excludeListingsWithoutImage = true;
        }
        // Compares the last character of the base URL with a slash. A base URL without a trailing
        // slash gets one appended, and one that already ends in a slash is left as it is.
        if (!credentialBundle.getCredential().getMerchant_id().substring(credentialBundle.getCredential().getMerchant_id().length()-1).equals("/"))
            credentialBundle.getCredential().setMerchant_id(credentialBundle.getCredential().getMerchant_id() + "/");
        // An empty token combined with isTokenValid being false makes the first call to getToken
        // post the admin credentials.
        credentialBundle.getCredential().setToken("");
        // Default is one listing-download worker. The same value sets how many chunks
        // listingsActionThreadStart splits listing writes into.
        maxThread = 1;
        // Any error while parsing extra info is swallowed. Values already read are kept, and the
        // rest stay at their defaults, so a missing or malformed extra info still yields a working
        // driver.
        try {
            JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
            maxThread = MpUtils.getIntIfSet(credentialExtraInfo, "max_thread", maxThread);
            imagesSubPath = MpUtils.getStringIfSet(credentialExtraInfo, "images_sub_path", "/pub/media/catalog/product");
        } catch (Exception ex) {

        }
    }    
    // static methods begin
    public static Boolean isShopCategoryMapRequired() {
        return true;
    }

    public static Boolean isPreSaleSupported() {
        return true;
    }

    public static Boolean isRelevanceSupported() throws Exception {
        return true;
    }    
    
    /**
     * Attaches to the given setting object a map from field name to FieldSettingConstraint listing
     * the fields that apply to this driver, then returns that same object. The copy loop below
     * shows that constructor arguments two to four are readonly, defaultValue and allowBlank. A
     * setting type that matches none of the branches gets an empty map.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();
        if (parsedEntity instanceof MarkupSetting) {
            fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("round_digit", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("paypal_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(false, false, false, true));
            fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
            fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0.0, true));
            fc.put("markup_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("markup_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));
        } else if (parsedEntity instanceof PaymentSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<>(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));            
        } else if (parsedEntity instanceof QuantitySetting) {
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0, true));
        } else if (parsedEntity instanceof ShippingSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));            
            // Shipping settings also carry a list of per-detail constraint maps, which are set
            // directly on the ShippingSetting before the shared top-level map is attached.
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail;
            Map<String, FieldSettingConstraint> fcDetails;
            fcDetails = new HashMap<>();
            // The first detail uses the constraints exactly as written below.
            shippingSettingDetail = new ShippingSettingDetail();
            fcDetails.put("is_enabled", new FieldSettingConstraint(false, false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("include_vat", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee", new FieldSettingConstraint(false, false, 0.0, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, 0.0, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(false, false, 0.0, true));
            fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.0, true));
            fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", false));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(false, false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<>(), true));
            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);
            // The further details copy every constraint from the first but force the first
            // constructor argument to false, keeping readonly, default and allowBlank unchanged.
            Map<String, FieldSettingConstraint> _fcDetails = new HashMap<>();
            shippingSettingDetail = new ShippingSettingDetail();
            for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
                FieldSettingConstraint f = e.getValue();
                _fcDetails.put(e.getKey(), new FieldSettingConstraint(false, f.readonly, f.defaultValue, f.allowBlank));
            }
            shippingSettingDetail.setFieldConstraints(_fcDetails);
            // One detail object is added five times, so the list holds six entries and entries two
            // to six are the same instance. A change made through any of them shows in all five.
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            ((ShippingSetting) parsedEntity).setDetails(details);
        } else if (parsedEntity instanceof TemplateSetting) {
            fc.put("template", new FieldSettingConstraint(true, false, "", true));
        } else if (parsedEntity instanceof TitleSetting) {
            fc.put("title_format", new FieldSettingConstraint(true, false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));
        } else if ( (parsedEntity instanceof PolicySetting) ) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false, false, "", false));
            fc.put("return_days", new FieldSettingConstraint(false, false, 0, false));
            fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", false));
            fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", false));                                    
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
        } else if ( (parsedEntity instanceof ShopCatalogSetting) ) {
            fc.put("image_url_replacement", new FieldSettingConstraint(true, false, false, true));             
        }
        ret.setFieldConstraints(fc);
        return ret;
    }


    /**
     * Returns the field names of Order_head or Order_row, matched by the simple class name, that
     * are listed as not editable because their values come from the store order. Any other class
     * name gets an empty list.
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
            ret.add("buyer_address1_dd");
            ret.add("buyer_address2_dd");
            ret.add("buyer_city_dd");
            ret.add("buyer_fax_dd");
            ret.add("buyer_name_dd");
            ret.add("buyer_phone_dd");
            ret.add("buyer_province_dd");
            ret.add("buyer_zip_dd");
            ret.add("buyer_user_id");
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
    // static methods end

    // class override begin
    @Override
    public Boolean checkCredential() {
        // The credential counts as valid when getToken returns a non-empty admin token. That login
        // is the only remote call made here.
        Boolean ret = false;

        try {
            ret = ( !(getToken().isEmpty()) );
        } catch (MarketplaceException ex) {
            // When the store refuses the login because it requires its two-factor token endpoints,
            // a short fixed MP_APP_ERROR message is stored. Any other error is stored unchanged,
            // and false is returned in both cases.
            if (ex.getOriginalMessage().contains("Please use the 2fa provide"))
                setFailureException(new MarketplaceException("MP_APP_ERROR",  this.getClass().getSimpleName() + ".checkCredential", "Please use the 2fa provider-specific endpoints to obtain a token"));
            else
                setFailureException(ex);
        } catch (Exception ex) {
            setFailureException(ex);
        }
        return ret;
    }

    /**
     * The default window covers orders updated during the seven days up to now.
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
        // from/to date
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();

        return getOrders(systemBundle, from, to);
    }

    /**
     * Pages through orders/ 100 items at a time, filtering updated_at between fromDate and toDate
     * inclusive, and maps each item with getOrderBundle. Because getOrderBundle fetches invoices,
     * shipments, products and categories, one page triggers many further requests.
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {

        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());

        // A null toDate is replaced by the current time.
        toDate = (toDate == null) ? new Date() : toDate;
        try {

            Integer orderCntr = 0;
            Integer orderTotal = 0;
            Integer currentPage = 1;
            JSONObject params = new JSONObject();
            // Each bound sits in its own filter group. Magento search criteria combine filter
            // groups with AND and filters within a group with OR, so the two conditions together
            // form a range.
            params.put("searchCriteria[filter_groups][0][filters][0][field]", "updated_at");
            params.put("searchCriteria[filter_groups][0][filters][0][value]", MpUtils.datetime2mysql(fromDate));
            params.put("searchCriteria[filter_groups][0][filters][0][condition_type]", "gteq");
            params.put("searchCriteria[filter_groups][1][filters][0][field]", "updated_at");
            params.put("searchCriteria[filter_groups][1][filters][0][value]", MpUtils.datetime2mysql(toDate));
            params.put("searchCriteria[filter_groups][1][filters][0][condition_type]", "lteq");
            params.put("searchCriteria[page_size]", "100");

            // The loop runs until the number of mapped orders reaches total_count. For example, a
            // total_count of 250 requests pages 1, 2 and 3, which return 100, 100 and 50 items.
            do {
                params.put("searchCriteria[currentPage]", currentPage);
                JSONObject response = rest("orders/", params);
                orderTotal = response.getInt("total_count");

                JSONArray mpOrders = response.getJSONArray("items");
                for (int i = 0; i < mpOrders.length(); i++) {
                    JSONObject mpOrder = mpOrders.getJSONObject(i);
                    ret.getOrderBundles().add( getOrderBundle(mpOrder) );
                    orderCntr++;
                }
                currentPage++;
            } while (orderCntr < orderTotal);
        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "getOrders", ex);
        }
        return ret;
    }

    /**
     * Finds one order by increment_id, the customer-visible number that getOrderBundle stores in
     * code, and returns it as a one-element bundle.
     */
    @Override
    public OrdersBundle getOrder(String orderId) {

        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());

        try {
            JSONObject params = new JSONObject();
            params.put("searchCriteria[filter_groups][0][filters][0][field]", "increment_id");
            params.put("searchCriteria[filter_groups][0][filters][0][value]", orderId);
            params.put("searchCriteria[filter_groups][0][filters][0][condition_type]", "eq");

            JSONObject response = rest("orders", params);
            // An empty result is reported as order not found. Every failure, including that one
            // and any mapping error, is rethrown wrapped in a MarketplaceException with code
            // MP_SYS_ERROR.
            if (response.getJSONArray("items").length() == 0)
                exception("MP_APP_ERROR", "getOrder", "order not found");
            JSONObject mpOrder = response.getJSONArray("items").getJSONObject(0);
            ret.getOrderBundles().add( getOrderBundle(mpOrder) );

        } catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrder", "", ex);
        }
        return ret;
    }

    /**
     * Acceptance needs no call to the store, so the bundle is returned unchanged.
     */
    @Override
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {

        return ordersBundle;
    }

    /**
     * Creates one invoice per order with capture and notify set, addressing the order by
     * code_number. getOrderBundle fills code_number with the store's entity_id, not the
     * customer-visible increment_id.
     */
    @Override
    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {

        OrdersBundle ret = ordersBundle;

        // {"capture": true,"notify": true}
        JSONObject payload = new JSONObject();
        payload.put("capture", true);
        payload.put("notify", true);
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            String msg = orderBundle.getOrder_head().getStatus_message();
            try {
                // The reply is read as a flat value and not inspected, so only a thrown exception
                // marks the order as failed.
                rest("order/" + orderBundle.getOrder_head().getCode_number() + "/invoice", null, payload, true);
            } catch (Exception ex) {
                // The error text is appended to any existing status message on a new line, and the
                // loop continues with the next order, so one failing order does not stop the
                // batch.
                msg += (msg.isEmpty()) ? "" : "\n";
                msg += "setOrdersPayment error: " + ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    msg += "\n" + ((MarketplaceException)ex).getOriginalMessage();
                }
                orderBundle.getOrder_head().setStatus_message(msg);
            }
        }

        return ret;
    }

    /**
     * Posts one shipment per order covering all of its rows, with a single tracking entry. The
     * payload object is reused for every order, but items and tracks are replaced on each pass, so
     * nothing from one order carries over into the next.
     */
    @Override
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        OrdersBundle ret = ordersBundle;

        JSONObject payload = new JSONObject();
        payload.put("appendComment", false);
        payload.put("notify", true);

        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {

            JSONArray items = new JSONArray();
            for (Order_row ordedr_row : orderBundle.getOrder_rows()) {
                JSONObject item = new JSONObject();
                // transaction_id holds the store order item id, or the parent item id for child
                // lines, exactly as setOrderRows stores it. It is sent here as order_item_id.
                item.put("order_item_id", ordedr_row.getTransaction_id());
                item.put("qty", ordedr_row.getQuantity());
                items.put(item);
            }
            payload.put("items", items);

            JSONArray tracks = new JSONArray();
            JSONObject track = new JSONObject();

            // A courier code found in the bundle's courier map sends that courier's code and name.
            // Otherwise the carrier is sent as custom, with the local courier code as the title.
            if (MpUtils.isNull(ordersBundle.couriers)==false && ordersBundle.couriers.containsKey(orderBundle.getOrder_head().getCourier_code())) {
                Courier courier = ordersBundle.couriers.get(orderBundle.getOrder_head().getCourier_code());
                track.put("carrier_code", courier.getCode());
                track.put("title", courier.getName());
            } else {
                track.put("carrier_code", "custom");
                track.put("title", orderBundle.getOrder_head().getCourier_code());
            }
            if (orderBundle.getOrder_head().getTracking().isEmpty()) {
                track.put("track_number", "-"); // placeholder when no tracking is available
            } else {
                track.put("track_number", orderBundle.getOrder_head().getTracking());
            }
            tracks.put(track);
            payload.put("tracks", tracks);

            String msg = orderBundle.getOrder_head().getStatus_message();
            try {

                // The request payload is saved before the call, so it is kept even when the call
                // fails. A response entry is saved only on failure, holding the error text.
                saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), payload);
                rest("order/" + orderBundle.getOrder_head().getCode_number() + "/ship", null, payload, true);
            } catch (Exception ex) {

                msg += (msg.isEmpty()) ? "" : "\n";
                msg += "setOrdersShipment error: ";
                String error = ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    error += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                }
                msg += error;
                orderBundle.getOrder_head().setStatus_message(msg);
                saveOrderHeadStatusPayloadResponse(orderBundle.getOrder_head(), error);

            }
        }

        return ret;
    }

    /**
     * Calls the cancel endpoint for each order with an empty payload. The store answers with a
     * flat true or false; false is recorded in the status message without raising an error, and
     * exceptions are appended in the same way as for payment.
     */
    @Override
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception { 

        OrdersBundle ret = ordersBundle;

        JSONObject payload = new JSONObject();
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            String msg = orderBundle.getOrder_head().getStatus_message();
            JSONObject response = null;
            try {
                response = rest("orders/" + orderBundle.getOrder_head().getCode_number() + "/cancel", null, payload, true);
                // The flat reply arrives under the response key. Any value other than false,
                // compared ignoring case, counts as success.
                if (response.getString("response").equalsIgnoreCase("false")) {
                    msg += (msg.isEmpty()) ? "" : "\n";
                    msg += "operation not permitted by Magento";
                    orderBundle.getOrder_head().setStatus_message(msg);
                }
            } catch (Exception ex) {
                msg += (msg.isEmpty()) ? "" : "\n";
                msg += "setOrdersCancellation error: " + ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    msg += "\n" + ((MarketplaceException)ex).getOriginalMessage();
                }
                orderBundle.getOrder_head().setStatus_message(msg);
            }
        }

        return ret;
    }

    /**
     * Follows the same flow as cancellation, but calls the order's refund endpoint and labels
     * errors setOrdersPaymentCancellation.
     */
    @Override
    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {

        OrdersBundle ret = ordersBundle;

        JSONObject payload = new JSONObject();
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            String msg = orderBundle.getOrder_head().getStatus_message();
            JSONObject response = null;
            try {
                response = rest("order/" + orderBundle.getOrder_head().getCode_number() + "/refund", null, payload, true);
                if (response.getString("response").equalsIgnoreCase("false")) {
                    msg += (msg.isEmpty()) ? "" : "\n";
                    msg += "operation not permitted by Magento";
                    orderBundle.getOrder_head().setStatus_message(msg);
                }
            } catch (Exception ex) {
                msg += (msg.isEmpty()) ? "" : "\n";
                msg += "setOrdersPaymentCancellation error: " + ex.getMessage();
                if (ex instanceof MarketplaceException) {
                    msg += "\n" + ((MarketplaceException)ex).getOriginalMessage();
                }
                orderBundle.getOrder_head().setStatus_message(msg);
            }
        }

        return ret;
    }

    /**
     * Feedback is not read from the store, so the input bundle is returned unchanged.
     */
    @Override
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
        return ordersBundle;
    }

    /**
     * Messages are not read from the store, so an empty list is returned for any date range.
     */
    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        return new ArrayList<>();
    }


    /**
     * In async mode, returns the next batch of drained listings from getListingsAsync. Otherwise
     * it switches async mode on and keeps calling getExtendedListings, which lands back here in
     * async mode, until the session data is cleared. It then returns every batch combined in one
     * bundle and switches async mode off again.
     */
    @Override
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
        if (asyncMode)
        {
            List<ListingBundle> lbList = getListingsAsync(systemBundle);
            ListingsBundle ret = new ListingsBundle();
            ret.setListingBundles(lbList);
            ret.setIs_for_channel_only(true);
            return ret;
        } else {
            asyncMode = true;
            List<ListingBundle> lbList = new ArrayList<>();
            // the same session bundle is reused until the async download is complete
            SystemBundle asyncSystemBundle = new SystemBundle();
            // Each pass drains whatever the workers have finished so far. The loop ends only when
            // getListingsAsync clears the session data, which happens after both pools have
            // terminated.
            do
            {
                lbList.addAll(getExtendedListings(asyncSystemBundle).getListingBundles());
            } while (! asyncSystemBundle.getAsyncSessionData().isEmpty());

            ListingsBundle ret = new ListingsBundle();
            ret.setListingBundles(lbList);
            ret.setIs_for_channel_only(true);
            asyncMode = false;
            return ret;
        }
    }
    /**
     * On the first call, when the session data is empty, fetches page 1 synchronously, starts both
     * pools and records the totals in the session data. Every call, the first included, then
     * drains finished ListingBundles, adds their count to downloadedOffers, and clears the session
     * data once both pools have terminated.
     */
    private List<ListingBundle> getListingsAsync(SystemBundle systemBundle)
    {
        DriverLogger driverLogger = getDriverLogger().get(); 
        if (systemBundle.getAsyncSessionData().isEmpty())
        {
            // Pool setup runs under the instance lock and first checks that both pool fields are
            // null. A second download started while one is still active therefore fails with
            // IllegalStateException instead of replacing the running pools.
            synchronized(this) {
            Preconditions.checkState(multithreadService_pageDownload == null);
            Preconditions.checkState(multithreadService_listingDownload == null);              
            // Page 1 is fetched on the calling thread because its page count and total are needed
            // to schedule pages 2 to N and to seed the session data.
            GetProductsResult firstPageResult = getProducts(1);   
            driverLogger.info("firstPageResult returned {} totalPages and {} itemSummary", firstPageResult.pages(), firstPageResult.mpListings().length());  
            driverLogger.info("multithreadService_pageDownload with {} thread", 1);  
            // A single page thread keeps page requests sequential, while up to maxThread listing
            // workers fetch product details in parallel.
            multithreadService_pageDownload = new DriverMultithreadService<>(1);
            driverLogger.info("multithreadService_listingDownload with {} thread", maxThread);  
            // bounded queue so that listing download waits when too many listings are pending
            multithreadService_listingDownload = new DriverMultithreadService<>(maxThread, new ArrayBlockingQueue<>(1000));
             
            // Shared by page 1 and all later pages: it fetches full product details through
            // getListingBundle and queues the result. On error it shuts down both pools and
            // records the exception in the listing pool, so the next poll throws it.
            BiConsumer<MpListingResult, BlockingQueue<ListingBundle>> listingBundleProducer = (getProducsResult, blockingQueue) -> {
                JSONObject mpListing = getProducsResult.mpListing();
                try {  
                    ListingBundle lb = getListingBundle(mpListing);
                    blockingQueue.add(lb);                    
                } catch (Exception e) {
                    driverLogger.error("error during reading of mpListing {} of page {}", mpListing, getProducsResult.pageNr);  
                    if (multithreadService_pageDownload != null) multithreadService_pageDownload.shutdown();
                    if (multithreadService_listingDownload != null) multithreadService_listingDownload.shutdown();
                    multithreadService_listingDownload.submitException(e);
                }
            };
    
            // All page 1 items are handled by one task on the listing pool, in order, rather than
            // one task per item as on later pages.
            multithreadService_listingDownload.submit(blockingQueue -> 
            {
                JSONArray mpListings = firstPageResult.mpListings();
                for(int i = 0; i < mpListings.length(); i++)
                { 
                    listingBundleProducer.accept(new MpListingResult(firstPageResult.pageNr(), firstPageResult.pages(), mpListings.getJSONObject(i)), blockingQueue); 
                }
            });
            // The page count and total come from page 1 only. Later pages may report different
            // values, and those are only logged.
            int pages = firstPageResult.pages();
            int total_count = firstPageResult.total_count(); 
            for (int i = 2; i <= pages; i++)
            {
                // The loop index is copied into an effectively final local because the lambda
                // cannot capture the changing loop variable.
                var pageNr = i;
                // Each later page is downloaded inside the page pool and fans out into one listing
                // task per product on that page.
                multithreadService_pageDownload.submit(bq ->
                {
                    try {
                        GetProductsResult pageResult = getProducts(pageNr);                        
                        driverLogger.info("pageResult for page {} returned {} totalPages and {} itemSummary", 
                                pageNr, pageResult.pages(), pageResult.mpListings().length()); 
                        
                        JSONArray mpListings = pageResult.mpListings();
                        for(int j = 0; j < mpListings.length(); j++)
                        {                          
                            MpListingResult mpListingResult = new MpListingResult(pageResult.pageNr(), pageResult.pages(), mpListings.getJSONObject(j)); 
                            multithreadService_listingDownload.submit(blockingQueue -> 
                            {
                                listingBundleProducer.accept(mpListingResult, blockingQueue);
                            });
                        } 
                    } catch (Exception e) {
                        driverLogger.error("error during reading of products for page {}", pageNr);  
                        if (multithreadService_pageDownload != null) multithreadService_pageDownload.shutdown();
                        if (multithreadService_listingDownload != null) multithreadService_listingDownload.shutdown();
                        multithreadService_listingDownload.submitException(e);
                    }
                });
            }
            // Every page task is submitted before this shutdown. Once this pool reports
            // terminated, later polls shut down the listing pool as well, because no further
            // listing tasks can then arrive.
            multithreadService_pageDownload.shutdown();
                
            // downloadedOffers starts at 0 and grows by the number drained on each poll, while
            // totalOffers and totalPageNumber come from page 1. The session data is stored as a
            // JSON string on the system bundle.
            JSONObject asyncSessionData = new JSONObject();
            asyncSessionData.put("downloadedOffers", 0);
            asyncSessionData.put("totalOffers", total_count);
            asyncSessionData.put("totalPageNumber", pages); 
            systemBundle.setAsyncSessionData(asyncSessionData.toString());   
            systemBundle.setSupportsPartialResults(true);
            }
        }
        List<ListingBundle> res = new ArrayList<>();
        try {
            // A recorded error in either pool shuts down both pools and is rethrown as
            // MP_SYS_ERROR with the worker's exception as the cause. The caller therefore sees a
            // worker failure on its next poll.
            if ( multithreadService_pageDownload.hasException() )                 
            {  
                if (multithreadService_pageDownload != null) multithreadService_pageDownload.shutdown();
                if (multithreadService_listingDownload != null) multithreadService_listingDownload.shutdown();
                throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Error on multithreadService on download page", multithreadService_pageDownload.getException());
            }
            else if ( multithreadService_listingDownload.hasException() )    
            {  
                if (multithreadService_pageDownload != null) multithreadService_pageDownload.shutdown();
                if (multithreadService_listingDownload != null) multithreadService_listingDownload.shutdown();
                throw new MarketplaceException("MP_SYS_ERROR", "asyncGetListings", "Error on multithreadService on download listing", multithreadService_listingDownload.getException()); 
            } 
             
            else
            {
                // Moves finished bundles into res and returns how many were moved. For example,
                // with downloadedOffers at 300 and 120 drained, the stored count becomes 420.
                int offersDrained = multithreadService_listingDownload.drainTo(res);
                
                JSONObject asyncSessionData = systemBundle.getAsyncSessionDataAsJSONObject();
                var oldOffersDownloaded = asyncSessionData.getInt("downloadedOffers");
                var newOffersDownloaded = oldOffersDownloaded + offersDrained;
                asyncSessionData.put("downloadedOffers", newOffersDownloaded);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
                driverLogger.info("After drainTo of {} offers total offers dawnload is {} of {}", offersDrained, newOffersDownloaded, asyncSessionData.getLong("totalOffers"));  

                // The listing pool is shut down only after the page pool has terminated, because
                // page tasks keep submitting listing tasks until then.
                if (multithreadService_pageDownload.isTerminated())   
                {
                    multithreadService_listingDownload.shutdown();
                }    
                // Empty session data is the completion signal checked by the loop in getListings
                // and by any caller that polls.
                if (multithreadService_listingDownload.isTerminated())  
                {
                    systemBundle.setAsyncSessionData(""); 
                }

                return res;
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // Runs whether the method returns or throws. Once both pools are terminated or absent,
            // the session data is cleared, any last bundles are drained, and both fields are set
            // back to null so a new download can start. res is the same list already chosen as the
            // return value, so bundles drained here still reach the caller on the normal return.
            synchronized(this)
            {  
                if ( (multithreadService_pageDownload != null) && multithreadService_pageDownload.isTerminated() && (multithreadService_listingDownload != null) ) multithreadService_listingDownload.shutdown();
                if ( (multithreadService_pageDownload == null) || multithreadService_pageDownload.isTerminated() ) 
                    if ((multithreadService_listingDownload == null) || multithreadService_listingDownload.isTerminated() ) 
                        {
                            systemBundle.setAsyncSessionData(""); 
                            if (multithreadService_listingDownload != null) multithreadService_listingDownload.drainTo(res);
                            multithreadService_pageDownload = null;
                            multithreadService_listingDownload = null;
                        }
            }
        }
    }
    /**
     * Delegates to getListings with no channels. From inside the synchronous loop in getListings,
     * this call lands in the async branch.
     */
    @Override
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        return getListings(systemBundle, null);
    }

    /**
     * Works only in async mode with a system bundle. The first call (empty session data) marks the
     * session busy, sets aside listings rejected by avoidFatalOnSetListings and starts the write
     * threads. Later calls hand back listings the threads have marked waiting, setting them to
     * done, and clear the session once threadsData is empty.
     */
    @Override
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        if (!asyncMode || systemBundle==null)
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".setListingsActions", "Synchronous call not supported");

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        try {
            // The fixed text isThreadRunning only needs to make the session data non-empty, so
            // that the following polls take the else branch.
            if (systemBundle.getAsyncSessionData().isEmpty()) {
                systemBundle.setSupportsPartialResults(true);
                systemBundle.setAsyncSessionData("isThreadRunning");
                // avoid fatal
                ret = avoidFatalOnSetListings(listingsBundle);
                // list
                listListings(listingsBundle);
            } else {
                // Sampled before the scan. A thread removes its threadsData entry only after
                // marking all of its listings waiting, so when the map is already empty here,
                // every finished listing is included in this scan before the session is cleared.
                boolean allThreadsDone = threadsData.isEmpty();
                for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                    if (listingBundle.getListing().getStatus().equals("waiting")) {
                        listingBundle.getListing().setStatus("done");
                        ret.getListingBundles().add(listingBundle);
                    }
                }

                if (allThreadsDone)
                    systemBundle.setAsyncSessionData("");
            }

        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "setListingsActions", ex);
        }

        return ret;
    }

    /**
     * Resolves each map's category names to a store category id, creating missing levels through
     * getCategoryIdFromPathName. In simulation mode, ids are random values returned after a delay.
     */
    @Override
    public Shop_category_mapsBundle mapShopCategories(SystemBundle systemBundle, Shop_category_mapsBundle shop_category_mapsBundle) {

        if (simulationMode) {
            return mapShopCategories_simulation(shop_category_mapsBundle);
        }

        for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {

            shop_category_map.setShop_category_id(getCategoryIdFromPathName(shop_category_map));
        }

        return shop_category_mapsBundle;
    }
    
    protected Shop_category_mapsBundle mapShopCategories_simulation(Shop_category_mapsBundle shop_category_mapsBundle) {

        // simulate a waiting delay (2min to 5min)
        Long response_delay = Double.valueOf(Math.random() * 60000.0 * 5.0).longValue();
        // Delays up to two minutes are raised by two minutes, so the overall range is 120,000 to
        // 300,000 ms. For example, 50,000 ms becomes 170,000 ms, while 200,000 ms stays as it is.
        response_delay = response_delay + ((response_delay > 120000L) ? 0L : 120000L);
        try {
            Thread.sleep(response_delay);
        } catch (InterruptedException ex) {
        }

        for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {

            // Each map gets a random UUID in place of a real store category id.
            shop_category_map.setShop_category_id(UUID.randomUUID().toString());
        }

        return shop_category_mapsBundle;
    }
    // class override end

    // class implementations begin

    private final AtomicBoolean isTokenValid = new AtomicBoolean(false);
    /**
     * Synchronized, so concurrent workers share a single login. While the flag is false it clears
     * the stored token, posts the admin username and password to integration/admin/token, stores
     * the reply as the bearer token and sets the flag. Otherwise it returns the cached token.
     */
    private synchronized String getToken(){
        if (!isTokenValid.get()) {
            credentialBundle.getCredential().setToken("");
            JSONObject jCred = new JSONObject();
            jCred.put("username", credentialBundle.getCredential().getUsername());
            jCred.put("password", credentialBundle.getCredential().getPassword());
            // Read as a flat response, so the quotes around the JSON string reply are stripped and
            // only the raw token remains under response.
            JSONObject response = rest("integration/admin/token", null, jCred, true);
            credentialBundle.getCredential().setToken(response.getString("response"));
            isTokenValid.set(true);
        }
        return credentialBundle.getCredential().getToken();
    }

    /**
     * These overloads fill in the defaults: no query params, no payload, an object response, and a
     * method that rest() chooses from whether a payload is present.
     */
    protected JSONObject rest() {
        return rest(null, null, null, false, "");
    }

    protected JSONObject rest(String endpoint) {
        return rest(endpoint, null, null, false, "");
    }

    protected JSONObject rest(String endpoint, JSONObject params) {
        return rest(endpoint, params, null, false, "");
    }

    protected JSONObject rest(String endpoint, JSONObject params, JSONObject payload) {
        return rest(endpoint, params, payload, false, "");
    }

    protected JSONObject rest(String endpoint, JSONObject params, JSONObject payload, Boolean isFlatResponse) {
        return rest(endpoint, params, payload, isFlatResponse, "");
    }

    /**
     * Per-thread flag set on the first 401. A second 401 in a row on the same thread then goes
     * back to the caller instead of triggering another token reset and retry.
     */
    private ThreadLocal<Boolean> error401ThreadLocal = new ThreadLocal<>();
    
    /**
     * Builds the URL from the base URL, prefix, endpoint and URL-encoded query params, and adds
     * the bearer token unless this is the token endpoint. The payload is sent as JSON, by POST
     * unless method says otherwise, and GET is used when there is no payload. The reply is always
     * returned as a JSONObject, and non-200 replies become MarketplaceException.
     */
    protected JSONObject rest(String endpoint, JSONObject params, JSONObject payload, boolean isFlatResponse, String method) {

        try {

            // The token endpoint must skip getToken, which would otherwise call back into this
            // method before a token exists.
            boolean isGetToken = endpoint.equals("integration/admin/token");

            StringBuilder sb = new StringBuilder().append(credentialBundle.getCredential().getMerchant_id() ).append(endpointPrefix).append(endpoint);

            // The first parameter is prefixed with ? and later ones with &. Names are appended as
            // they are, while values are form-encoded in UTF-8, so a space in a value becomes +.
            String qoe = "?";
            if (params != null) {
                for (int i = 0; i < params.length(); i++) {
                    String paramName = params.names().getString(i);
                    sb.append(qoe).append(paramName).append("=").append(URLEncoder.encode(params.get(paramName).toString(), "UTF-8"));
                    qoe = "&";
                }
            }    
            String sUrl = sb.toString();

            // Keeps the token actually sent, so that a 401 can be checked against the current
            // token.
            String token = null;
            URL url = new URL(sUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(communicationTimeout);

            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!isGetToken) {
                token = getToken();
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // Redirects are not followed, so a redirect status ends up in the non-200 error path.
            conn.setInstanceFollowRedirects(false);

            if (payload != null) {  
                byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;

                conn.setRequestMethod(method.isEmpty() ? "POST" : method);
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

                if (payload.length() > 0) { 
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postData);
                }

            } else {
                conn.setRequestMethod(method.isEmpty() ? "GET" : method);
            }

            // Reading the header fields sends the request. The headers are kept for building error
            // messages.
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            int responseCode = conn.getResponseCode();

            if (!isGetToken) { 
                // On the first 401 the token is invalidated only if it still equals the one this
                // request used. A token that another thread refreshed meanwhile is kept, and the
                // request is then repeated once.
                if (responseCode == 401) {
                    boolean oldError401 = Boolean.TRUE.equals(error401ThreadLocal.get()); 
                    synchronized (this) {
                        if (!oldError401) {
                            error401ThreadLocal.set(true);  
                            
                            if (token != null && token.equals(getToken())) {
                                getDriverLogger().get().info("We got one 401 so we try to reset the token");
                                isTokenValid.set(false);                
                            } else {
                                getDriverLogger().get().info("We got one 401 but the token seem changes so we not reset it");
                            }

                            return rest(endpoint, params, payload, isFlatResponse, method);
                        } else {
                            getDriverLogger().get().info("We got two 401 in sequence so we return the 401 to the caller");
                        }
                    } 
                } else {
                    // Any status other than 401 clears the flag, so the next 401 on this thread
                    // gets its own retry.
                    error401ThreadLocal.set(false);
                }
            }
               

            if (responseCode != 200) {

                String response = null;
                // A 404 on a product GET in object mode, whose body is a JSON object containing
                // sku, is returned as data rather than thrown.
                if ( (responseCode == 404) && ("GET".equals(conn.getRequestMethod())) && (endpoint.startsWith("products/")) && (isFlatResponse == false)) {
                    response = MpUtils.getHttpResponseError(conn);

                    if (response.substring(0, 1).equals("{")) {
                        JSONObject ret = new JSONObject(response);
                        if (ret.has("sku"))
                            return ret;
                    }
                }

                String payloadString;
                if (payload == null) {
                    payloadString = "null";
                } else {
                    // Strings longer than 100 characters are cut in the payload before it goes
                    // into the error text. The cut is made in place, so the caller's payload
                    // object is changed too.
                    reduceLongStrings(payload);
                    payloadString = payload.toString(4);
                }
                            
                // The trace appended to the error holds the full URL, the params, the shortened
                // payload and the method, for diagnosing the failed call.
                String myTrace = "\n\n" + sUrl + "\nparams\n" + ((params == null) ? "null" : params.toString(4)) + "\npayload\n" + payloadString + "\n" + method;

                String httpErrorMessage;
                if (response == null) {
                    httpErrorMessage = MpUtils.getHttpErrorMessage(conn, headerFields);
                } else {
                    SrHttpError srHttpError = new SrHttpError(conn, (payload != null) ? payload.toString(4) : "", headerFields, response);
                    httpErrorMessage = srHttpError.printAsHttpErrorMessage();
                }

                // A duplicate URL key error, in English or Italian wording, gets a hint prepended
                // telling the user to make titles unique, because listing2json derives url_key
                // from the title.
                if (httpErrorMessage.contains("una URL key per il negozio specificato") || httpErrorMessage.contains("url key for specified store already exists")) {
                    myTrace = "\n\nControllare che il titolo sia univoco. Questo errore può essere dato dal fatto che ci sono più prodotti con diverso SKU ma con stesso titolo. Eventualmente personalizzare il titolo con altri campi (Canale pubblicazione -> impostazioni -> Tab titolo) oppure contattare il supporto tecnico\n\n" + myTrace;
                }

                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", httpErrorMessage  + myTrace);

            } else {
                String response = MpUtils.getHttpResponseMessage(conn);

                // Flat mode wraps the whole body under response, without its surrounding double
                // quotes. For example, a quoted body abc becomes response abc.
                if (isFlatResponse) {

                    if (response.substring(0, 1).equals("\"")) {
                        response = response.substring(1, response.length() - 1);
                    }
                    JSONObject ret = new JSONObject();
                    ret.put("response", response);
                    return ret;

                } else {

                    // A JSON object is returned as it is. An array is wrapped under response, so
                    // callers read lists with getJSONArray on that key, and any other body is
                    // stored there as a string.
                    if (response.substring(0, 1).equals("{")) {
                        return new JSONObject(response);
                    } else if (response.substring(0, 1).equals("[")) {
                        JSONObject ret = new JSONObject();
                        ret.put("response", new JSONArray(response));
                        return ret;
                    } else {
                        JSONObject ret = new JSONObject();
                        ret.put("response", response);
                        return ret;
                    }
                }
            }

        } catch (MarketplaceException me) {
            // MarketplaceException passes through unchanged. Other runtime and IO errors are
            // wrapped with the endpoint, method and params for context.
            throw me;
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to call magento endpoint:" + endpoint + " method:" + method + " params:" + params, e);
        } catch (IOException e) {
            throw new RuntimeException("Unable to call magento endpoint:" + endpoint + " method:" + method + " params:" + params, e);
        }

    }

    /**
     * Recursively shortens, in place, every string longer than 100 characters found in the array
     * or in nested objects and arrays, keeping the first 100 characters followed by three dots.
     */
    private void reduceLongStrings(JSONArray payload) { 
        if (payload == null) return;
        for (int i =0; i< payload.length() ; i++) {
            if (payload.isNull(i)) continue;
            Object opt = payload.opt(i);
            if (opt==null) continue;   
            if (opt instanceof String) {
                String s = String.class.cast(opt);
                if (s.length() > 100) {
                    payload.put(i, s.substring(0, 100)+"...");
                }
            } else if (opt instanceof JSONObject) {
                reduceLongStrings( JSONObject.class.cast(opt) );
            } else if (opt instanceof JSONArray) {
                reduceLongStrings( JSONArray.class.cast(opt) );
            }
        }
    }
    /**
     * Applies the same shortening to object values. Replacing the value of an existing key does
     * not change the key set being iterated, so the loop can run without raising
     * ConcurrentModificationException.
     */
    private void reduceLongStrings(JSONObject payload) { 
        if (payload == null) return;
        for (String k : payload.keySet()) {
            if (payload.isNull(k)) continue;
            Object opt = payload.opt(k);
            if (opt instanceof String) {
                String s = String.class.cast(opt);
                if (s.length() > 100) {
                    payload.put(k, s.substring(0, 100)+"...");
                }
            } else if (opt instanceof JSONObject) {
                reduceLongStrings( JSONObject.class.cast(opt) );
            } else if (opt instanceof JSONArray) {
                reduceLongStrings( JSONArray.class.cast(opt) );
            }
        }
    }

    /**
     * Downloads an image and returns its bytes as Base64 text. An empty URL, or any connection or
     * read error (which is logged), yields an empty string, which listing2json and variation2json
     * treat as no image.
     */
    protected String getB64Image(String imageUrl) throws Exception {
        if (imageUrl.isEmpty())
            return "";
        try {
            // Only spaces are escaped, each becoming %20; every other character of the URL is used
            // as given.
            String encodedUrl = imageUrl.replace(" ", "%20");
            URL url = new URL(encodedUrl);
            URLConnection ucon = url.openConnection();
            ucon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            // The stream is closed by try-with-resources, and the whole image is held in memory
            // before encoding.
            try ( final InputStream is = ucon.getInputStream(); ) {
                byte[] buffer = is.readAllBytes();
                return Base64.getEncoder().encodeToString(buffer);
            } 
        } catch (Exception e) {
            getDriverLogger().get().error("magento driver error retrieving image {}", imageUrl, e);
            return "";
        }
    }

    /**
     * Maps one store order JSON into an OrderBundle: billing address to buyer fields, the first
     * shipping assignment to the delivery (_dd) fields, then totals, status and rows. Processing
     * and complete orders also fetch their invoice, and complete orders their shipment, for
     * payment and shipping dates, notes and tracking.
     */
    protected OrderBundle getOrderBundle(JSONObject mpOrder) throws Exception {
        
        OrderBundle orderBundle = new OrderBundle();
        orderBundle.order_head = new Order_head();
        JSONObject payment_infos = null;
        JSONObject shipping_infos = null;

        // billing_address and its street array must be present, since getJSONObject and
        // getJSONArray throw when they are missing.
        JSONObject billing_address = mpOrder.getJSONObject("billing_address");
        JSONArray addresses = billing_address.getJSONArray("street");
        orderBundle.getOrder_head().setBuyer_address1(addresses.getString(0));
        if (addresses.length() > 1)
            orderBundle.getOrder_head().setBuyer_address2(addresses.getString(1));
        orderBundle.getOrder_head().setBuyer_checkout_message(MpUtils.getStringIfSet(mpOrder, "customer_note"));
        orderBundle.getOrder_head().setBuyer_city(MpUtils.getStringIfSet(billing_address, "city"));
        orderBundle.getOrder_head().setBuyer_country(MpUtils.getStringIfSet(billing_address, "country_id"));
        orderBundle.getOrder_head().setBuyer_email(MpUtils.getStringIfSet(billing_address, "email"));
        orderBundle.getOrder_head().setBuyer_fax(MpUtils.getStringIfSet(billing_address, "fax"));
        // The name is last name, a space, then first name. A non-empty billing company adds a
        // second line, so last name L, first name F and company C give L F followed by a line c/o
        // C.
        String buyer_name = MpUtils.getStringIfSet(billing_address, "lastname") + " " + MpUtils.getStringIfSet(billing_address, "firstname");
        if (MpUtils.getStringIfSet(billing_address, "company").isEmpty() == false)
            buyer_name += "\n" + "c/o " + MpUtils.getStringIfSet(billing_address, "company");
        orderBundle.getOrder_head().setBuyer_name(buyer_name);
        orderBundle.getOrder_head().setBuyer_phone(MpUtils.getStringIfSet(billing_address, "telephone"));
        orderBundle.getOrder_head().setBuyer_province(MpUtils.getStringIfSet(billing_address, "region_code"));
        orderBundle.getOrder_head().setBuyer_vat(MpUtils.getStringIfSet(billing_address, "vat_id"));
        orderBundle.getOrder_head().setBuyer_zip(MpUtils.getStringIfSet(billing_address, "postcode"));

        // Only the first shipping assignment is read. Its method becomes shipping_code, and its
        // address, when present, fills the delivery fields.
        JSONObject shipping = mpOrder.getJSONObject("extension_attributes").getJSONArray("shipping_assignments").getJSONObject(0).getJSONObject("shipping");
        JSONObject shipping_address = shipping.optJSONObject("address");
        if (shipping_address != null) { // the shipping address may be missing

            JSONArray addresses1 = shipping_address.getJSONArray("street");
            orderBundle.getOrder_head().setBuyer_address1_dd(addresses1.getString(0));
            if (addresses1.length() > 1)
                orderBundle.getOrder_head().setBuyer_address2_dd(addresses1.getString(1));
            orderBundle.getOrder_head().setBuyer_city_dd(MpUtils.getStringIfSet(shipping_address, "city"));
            orderBundle.getOrder_head().setBuyer_country_dd(MpUtils.getStringIfSet(shipping_address, "country_id"));
            orderBundle.getOrder_head().setBuyer_fax_dd(MpUtils.getStringIfSet(shipping_address, "fax"));
            // The billing company decides how the delivery fields are named. With a company, the
            // delivery name is the shipping address's company and the person's name goes to
            // reference_1; without one, the delivery name is the person.
            if (MpUtils.getStringIfSet(billing_address, "company").isEmpty()) {
                orderBundle.getOrder_head().setBuyer_name_dd(MpUtils.getStringIfSet(shipping_address, "lastname") + " " + MpUtils.getStringIfSet(shipping_address, "firstname"));
            } else {
                orderBundle.getOrder_head().setBuyer_name_dd(MpUtils.getStringIfSet(shipping_address, "company"));
                orderBundle.getOrder_head().setReference_1(MpUtils.getStringIfSet(shipping_address, "lastname") + " " + MpUtils.getStringIfSet(shipping_address, "firstname"));
            }
            orderBundle.getOrder_head().setBuyer_phone_dd(MpUtils.getStringIfSet(shipping_address, "telephone"));
            orderBundle.getOrder_head().setBuyer_province_dd(MpUtils.getStringIfSet(shipping_address, "region_code"));
            orderBundle.getOrder_head().setBuyer_zip_dd(MpUtils.getStringIfSet(shipping_address, "postcode"));
        }
        orderBundle.getOrder_head().setBuyer_user_id(MpUtils.getStringIfSet(mpOrder, "customer_id"));
        orderBundle.getOrder_head().setCode(MpUtils.getStringIfSet(mpOrder, "increment_id"));
        // code keeps the customer-visible increment_id, while code_number keeps entity_id, which
        // the invoice, ship, cancel and refund calls put into their paths.
        orderBundle.getOrder_head().setCode_number( MpUtils.getLongIfSet(mpOrder, "entity_id") );
        orderBundle.getOrder_head().setCurrency( MpUtils.getStringIfSet(mpOrder, "order_currency_code") );
        orderBundle.getOrder_head().setDate_order( MpUtils.getDateIfSet(mpOrder, "created_at") );
        JSONObject payment = mpOrder.getJSONObject("payment");
        orderBundle.getOrder_head().setPayment_code( MpUtils.getStringIfSet(payment, "method") );
        // When total_paid is 0, for example an unpaid pending order, the price falls back to
        // base_total_due.
        orderBundle.getOrder_head().setPrice( MpUtils.getDoubleIfSet(mpOrder, "total_paid") );
        // fall back to base_total_due when no paid amount is set
        if (orderBundle.getOrder_head().getPrice().equals(0.0d)) 
            orderBundle.getOrder_head().setPrice( MpUtils.getDoubleIfSet(mpOrder, "base_total_due") );
        
        orderBundle.getOrder_head().setPrice_discount_markup( MpUtils.getDoubleIfSet(mpOrder, "discount_amount") );
        orderBundle.getOrder_head().setShipping_code( MpUtils.getStringIfSet(shipping, "method") );
        orderBundle.getOrder_head().setShipping_price( MpUtils.getDoubleIfSet(mpOrder, "shipping_amount") );
        orderBundle.getOrder_head().setWeight( MpUtils.getDoubleIfSet(mpOrder, "weight") );

        // map the Magento order status to the internal status
        String mpStatus = MpUtils.getStringIfSet(mpOrder, "status");

        // pending maps to standby; holded, closed and canceled to cancelled; processing to
        // accepted. complete maps to sent unless fully refunded. Any other store status leaves the
        // status at the Order_head default.
        if (mpStatus.equalsIgnoreCase("pending")) {
            orderBundle.getOrder_head().setStatus("standby");
        } else if (mpStatus.equalsIgnoreCase("holded")) {
            orderBundle.getOrder_head().setStatus("cancelled");
        } else if (mpStatus.equalsIgnoreCase("processing")) {
            orderBundle.getOrder_head().setStatus("accepted");
            payment_infos = getOrderInfos("invoices", mpOrder);
            orderBundle.getOrder_head().setDate_payment(MpUtils.getDateIfSet(payment_infos, "created_at"));
        } else if (mpStatus.equalsIgnoreCase("complete") ) {
            // A complete order whose refunds reach its subtotal is treated as cancelled and gets
            // no invoice or shipment lookups.
            if (isOrderRefunded(mpOrder)) {
                orderBundle.getOrder_head().setStatus("cancelled");
            } else {
                orderBundle.getOrder_head().setStatus("sent");
                payment_infos = getOrderInfos("invoices", mpOrder);
                orderBundle.getOrder_head().setDate_payment( MpUtils.getDateIfSet(payment_infos, "created_at"));
                shipping_infos = getOrderInfos("shipments", mpOrder);
                orderBundle.getOrder_head().setDate_shipping( MpUtils.getDateIfSet(shipping_infos, "created_at"));

                List<String> shippingNotes = new ArrayList<>();
                // Non-blank comments from the first shipment are joined with newlines into
                // shipping_note. Blank comments are dropped.
                JSONArray optJSONArray = shipping_infos.optJSONArray("comments");
                if(optJSONArray != null && optJSONArray.length() > 0){
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        if(StringUtils.isNotBlank(optJSONArray.getJSONObject(i).optString("comment"))){
                            shippingNotes.add(optJSONArray.getJSONObject(i).optString("comment"));
                        }            
                    }
                }
                orderBundle.getOrder_head().setShipping_note(String.join("\n", shippingNotes));

                // Only the first track of the shipment supplies courier_code and tracking.
                if (shipping_infos.has("tracks") && shipping_infos.getJSONArray("tracks").length() > 0) {                
                    orderBundle.getOrder_head().setCourier_code( MpUtils.getStringIfSet(shipping_infos.getJSONArray("tracks").getJSONObject(0), "carrier_code") );
                    orderBundle.getOrder_head().setTracking( MpUtils.getStringIfSet(shipping_infos.getJSONArray("tracks").getJSONObject(0), "track_number") );
                }
            }
        } else if (mpStatus.equalsIgnoreCase("closed")) {
            orderBundle.getOrder_head().setStatus("cancelled");
        } else if (mpStatus.equalsIgnoreCase("canceled")) {
            orderBundle.getOrder_head().setStatus("cancelled");
        }
        orderBundle.getOrder_head().setMarketplace_country(credentialBundle.channel.getCountry());
        
        // Rows are built after the head because each row copies courier, dates, shipping and
        // tracking from it.
        setOrderRows(mpOrder, orderBundle);
        // The raw order JSON is saved as the payload response once the head and rows are complete.
        saveOrderHeadPayloadResponse(orderBundle.getOrder_head(), mpOrder);

        return orderBundle;
    }

    /**
     * Builds one Order_row per order item. Each row fetches its product, its parent product when
     * there is one, and its category, so every item costs two or three extra requests.
     */
    protected void setOrderRows(JSONObject mpOrder, OrderBundle orderBundle) throws Exception {

        orderBundle.order_rows = new ArrayList<>();
        JSONArray mpItems = mpOrder.getJSONArray("items");
        for (int i = 0; i < mpItems.length(); i++) {
            JSONObject mpItem = mpItems.getJSONObject(i);
            if (mpItem.getString("product_type").equalsIgnoreCase("configurable")) {
                continue; // we do not set the configurable parent
            }
            // The product lookup is by numeric id. A failed lookup yields an empty object, leaving
            // the title and image empty without failing the order.
            JSONObject product = getProductInfos(MpUtils.getStringIfSet(mpItem, "product_id"));
            JSONObject parentProduct = null;
            if (mpItem.has("parent_item")) {
                parentProduct = getProductInfos(MpUtils.getStringIfSet(mpItem.getJSONObject("parent_item"), "product_id"));
            }
            // Only the first category id of the product is used for the row's category fields.
            JSONObject category = getCategoryInfos(product);

            Order_row order_row = new Order_row();
            order_row.setCategory_id(MpUtils.getStringIfSet(category, "id"));
            order_row.setCategory_name(MpUtils.getStringIfSet(category, "name"));
            order_row.setCourier_code(orderBundle.getOrder_head().getCourier_code());
            order_row.setDate_payment(orderBundle.getOrder_head().getDate_payment());
            order_row.setDate_shipping(orderBundle.getOrder_head().getDate_shipping());

            // The stored image value is a relative media path. It is joined to the base URL and
            // imagesSubPath to form the image URL.
            String image = (String) getProductAttribute(product,"image");
            if ( (image != null) && (!image.isEmpty()) ) {
                order_row.setImage_url( credentialBundle.getCredential().getMerchant_id() + imagesSubPath + image);
            }
            order_row.setPrice_discount_markup( MpUtils.getDoubleIfSet(mpItem, "discount_amount") * -1); // discount stored as a negative markup
            order_row.setPrice(MpUtils.getDoubleIfSet(mpItem, "price_incl_tax"));
            order_row.setPrice_total(MpUtils.getDoubleIfSet(mpItem, "row_total_incl_tax"));
            order_row.setVat_perc(MpUtils.getDoubleIfSet(mpItem, "tax_percent"));
            order_row.setProduct_id(MpUtils.getStringIfSet(mpItem, "product_id"));
            order_row.setQuantity(MpUtils.getIntIfSet(mpItem, "qty_ordered"));
            order_row.setRefund_price( MpUtils.getDoubleIfSet(mpItem, "amount_refunded") );
            order_row.setShipping_code(orderBundle.getOrder_head().getShipping_code());
            order_row.setShipping_price(orderBundle.getOrder_head().getShipping_price());
            order_row.setSku(MpUtils.getStringIfSet(mpItem, "sku"));
            if (parentProduct != null)
                order_row.setSku_parent(MpUtils.getStringIfSet(parentProduct, "sku"));
            order_row.setTitle(MpUtils.getStringIfSet(product, "name"));
            order_row.setTracking(orderBundle.getOrder_head().getTracking());
            // Child items point to their configurable parent. The parent item id is stored as
            // transaction_id because setOrdersShipment sends that id as order_item_id.
            if (mpItem.has("parent_item_id"))
                order_row.setTransaction_id(MpUtils.getStringIfSet(mpItem, "parent_item_id"));
            else
                order_row.setTransaction_id(MpUtils.getStringIfSet(mpItem, "item_id"));

            orderBundle.getOrder_rows().add(order_row);
        }
    }

    /**
     * Uses infoType as the endpoint (invoices or shipments) and returns the first record whose
     * order_id equals the order's entity_id. It returns an empty object when there is none or on
     * any error, so callers see unset dates and no tracks.
     */
    protected JSONObject getOrderInfos(String infoType, JSONObject mpOrder) throws Exception {
        JSONObject ret = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("searchCriteria[filter_groups][0][filters][0][field]", "order_id");
            params.put("searchCriteria[filter_groups][0][filters][0][value]", mpOrder.get("entity_id").toString());
            params.put("searchCriteria[filter_groups][0][filters][0][condition_type]", "eq");

            // An order with no matching record has an empty items array, so getJSONObject(0)
            // throws, and the empty catch turns that into the empty default.
            ret = rest(infoType, params).getJSONArray("items").getJSONObject(0);

        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Searches products by entity_id and returns the first match, or an empty object when nothing
     * matches or the call fails.
     */
    protected JSONObject getProductInfos(String product_id) throws Exception {
        JSONObject ret = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("searchCriteria[filter_groups][0][filters][0][field]", "entity_id");
            params.put("searchCriteria[filter_groups][0][filters][0][value]", product_id);
            params.put("searchCriteria[filter_groups][0][filters][0][condition_type]", "eq");

            ret = rest("products", params).getJSONArray("items").getJSONObject(0);

        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Scans custom_attributes for an attribute_code equal to attributeName, ignoring case, and
     * returns its raw value. A missing array or no match yields null, and parsing errors are
     * swallowed.
     */
    protected Object getProductAttribute(JSONObject product, String attributeName) {
        try {
            for (int i = 0; i < product.getJSONArray("custom_attributes").length(); i++) {

                if (product.getJSONArray("custom_attributes").getJSONObject(i).getString("attribute_code").equalsIgnoreCase(attributeName)) {
                    return product.getJSONArray("custom_attributes").getJSONObject(i).get("value");
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a missing attribute to an empty string, so product and listing setters never
     * receive null from here.
     */
    protected String getListingPropertyFromAttributes(JSONObject mpListing, String attributeName) {
        String ret = (String) getProductAttribute(mpListing, attributeName);
        if (ret==null)
            return "";

        return ret;
    }
    
    /**
     * Uses the first entry of the product's category_ids attribute and fetches that category. It
     * returns an empty object when the product has no categories or the call fails.
     */
    protected JSONObject getCategoryInfos(JSONObject product) throws Exception {
        JSONObject ret = new JSONObject();
        try {           
            String category_id = ((JSONArray)getProductAttribute(product, "category_ids")).get(0).toString();
            ret = rest("categories/" + category_id);
        } catch (Exception e) {
        }
        return ret;
    }  
    
    /**
     * An order counts as refunded when total_refunded is at least its subtotal. For example, 50
     * refunded on a subtotal of 50 is refunded, while 49.99 is not.
     */
    protected Boolean isOrderRefunded(JSONObject mpOrder) throws Exception {
        return (MpUtils.getDoubleIfSet(mpOrder, "total_refunded") >= MpUtils.getDoubleIfSet(mpOrder, "subtotal"));
    }    
    
    /**
     * Result of one product page: the page number, the page count derived from total_count,
     * total_count itself, and the page's items.
     */
    public static record GetProductsResult (int pageNr, int pages, int total_count, JSONArray mpListings){}
    /**
     * One product summary together with the page it came from, carried into each listing task for
     * error logging.
     */
    public static record MpListingResult (int pageNr, int pages, JSONObject mpListing){}
    /**
     * Fetches one page of 100 products whose visibility attribute equals 4. Failures are logged
     * and rethrown as MP_SYS_ERROR, which the page task catches and records for the next poll.
     */
    private GetProductsResult getProducts(int pageNr)
    { 
        Integer maxPerPage = 100;
        try
        {
            JSONObject params = new JSONObject();
            params.put("searchCriteria[page_size]", maxPerPage); 
            params.put("searchCriteria[currentPage]", pageNr);  
         
            params.put("searchCriteria[filter_groups][0][filters][0][field]", "visibility");
            params.put("searchCriteria[filter_groups][0][filters][0][value]", 4);
            params.put("searchCriteria[filter_groups][0][filters][0][condition_type]", "eq");
            
            JSONObject response = rest("products/", params);
            JSONArray mpListings = response.getJSONArray("items");
            int total_count = response.getInt("total_count");
            // The page count rounds up. For example, a total_count of 250 gives 2 full pages plus
            // 1 for the remaining 50, which is 3; a total_count of 0 gives 0 pages.
            int maxPage = (total_count / maxPerPage) + ((total_count % maxPerPage)>0?1:0 );
            
            return new GetProductsResult(pageNr,maxPage,total_count,mpListings);
        } catch (Exception ex)
        {
            getDriverLogger().get().info("Exception while reading page {}", pageNr, ex);
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getExtendedListings", ex.getMessage(), ex);
        }                
    } 
    
    /**
     * Turns a product summary into a ListingBundle. It refetches the full product by sku, picks
     * the deepest category, copies identifiers from custom attributes, loads children for
     * configurable products and adds up to nine images. Recoverable problems are collected into a
     * warning message instead of failing the listing.
     */
    protected ListingBundle getListingBundle(JSONObject mpListing) {

        ListingBundle listingBundle = new ListingBundle();
        listingBundle.init();
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        String errorMessage = "";
        try{
            // The sku is URL-encoded for the path. If this fetch fails, the page summary is used
            // in its place and a warning line is recorded.
            mpListing = rest("products/" + URLEncoder.encode(MpUtils.getStringIfSet(mpListing, "sku"), StandardCharsets.UTF_8.toString()));
        } catch (Exception ex)
        {
            errorMessage += "- unable to get product details\n"; 
        }
        JSONObject mpCategory = getMpListingCategory(mpListing);
        if (mpCategory != null) {
            // Copies up to three levels of the chosen category's path. The id ends up as that of
            // the deepest of those three levels, so path ids 2, 5, 9 with names A, B, C give id 9
            // and categories A, B, C.
            String[] shopCategorieIds = mpCategory.getString("path_id").split(catIdPathSep);
            String[] shopCategorieNames = mpCategory.getString("path_name").split(catNamePathSep);
            shop_category_map.setShop_category_id(shopCategorieIds[0]);
            shop_category_map.setShop_category1(shopCategorieNames[0]);
            if (shopCategorieNames.length > 1) {
                shop_category_map.setShop_category_id(shopCategorieIds[1]);
                shop_category_map.setShop_category2(shopCategorieNames[1]);
            }
            if (shopCategorieNames.length > 2) {
                shop_category_map.setShop_category_id(shopCategorieIds[2]);
                shop_category_map.setShop_category3(shopCategorieNames[2]);
            }
        } else {
            errorMessage += "- unable to find category for sku " + MpUtils.getStringIfSet(mpListing, "sku") + "\n";
        }
        
        listing.setDescription( getListingPropertyFromAttributes(mpListing, "description") );

        listing.setListing_id(MpUtils.getStringIfSet(mpListing, "id"));
        listing.setPrice(MpUtils.getDoubleIfSet(mpListing, "price"));
        // Quantity is set only when the product carries stock_item data; otherwise it keeps the
        // ListingBundle default.
        if (mpListing.has("extension_attributes") && mpListing.getJSONObject("extension_attributes").has("stock_item")) {
            JSONObject stockItem = mpListing.getJSONObject("extension_attributes").getJSONObject("stock_item");
            listing.setQuantity(MpUtils.getDoubleIfSet(stockItem, "qty"));
        }
        listing.setSku(MpUtils.getStringIfSet(mpListing, "sku"));

        listing.setTitle(MpUtils.getStringIfSet(mpListing, "name"));
        
        // The product URL is the base URL followed by url_key and .html. It is set on both listing
        // and product, and only when url_key exists.
        String url_key = (String) getProductAttribute(mpListing, "url_key");
        if (url_key!=null) {
            String productUrl = credentialBundle.getCredential().getMerchant_id() + url_key + ".html";
            listing.setUrl(productUrl);
            product.setUrl(productUrl);
        }
        product.setEan( getListingPropertyFromAttributes(mpListing, "ean") );
        product.setIsbn( getListingPropertyFromAttributes(mpListing, "isbn") );
        product.setAsin( getListingPropertyFromAttributes(mpListing, "asin") );
        product.setFupid( getListingPropertyFromAttributes(mpListing, "fupid") );
        product.setMpn( getListingPropertyFromAttributes(mpListing, "mpn") );
        product.setBrand( getListingPropertyFromAttributes(mpListing, "brand") );
                
        // Configurable products get one ProductVariation per child, each child fetched separately
        // for its quantity, price and first gallery image. Any failure adds a single warning line
        // and keeps the variations gathered so far.
        if (MpUtils.getStringIfSet(mpListing, "type_id").equalsIgnoreCase("configurable")) {
            try
            {
                List<ProductVariation> productVariations = listingBundle.getProductVariations();
                JSONObject response = rest("configurable-products/" + URLEncoder.encode(listing.getSku(), StandardCharsets.UTF_8.toString()) + "/children");
                // The children endpoint returns an array, which rest() wraps under the response
                // key.
                JSONArray variations = MpUtils.getJSONArray(response, "response");
                for (int i = 0; i < variations.length(); i++) {

                    JSONObject variation = rest("products/" + URLEncoder.encode(MpUtils.getStringIfSet(variations.getJSONObject(i), "sku"), StandardCharsets.UTF_8.toString()));
                    ProductVariation productVariation = new ProductVariation();
                    JSONObject stockItem = variation.getJSONObject("extension_attributes").getJSONObject("stock_item");
                    productVariation.setQuantity(MpUtils.getIntIfSet(stockItem, "qty"));

                    productVariation.setSku(MpUtils.getStringIfSet(variation, "sku"));
                    productVariation.setPrice(MpUtils.getDoubleIfSet(variation, "price"));
                    JSONArray pictures = MpUtils.getJSONArray(variation, "media_gallery_entries");
                    if (pictures.length() > 0) {
                        productVariation.setUrl_image(credentialBundle.getCredential().getMerchant_id() + imagesSubPath + pictures.getJSONObject(0).getString("file"));
                    }
                    productVariations.add(productVariation);
                }
            } catch (Exception ex)
            {
                errorMessage += "- unable to get variation details\n";
            }
        }
        
        product.setDescription(listing.getDescription());
        product.setSku(listing.getSku());
        product.setTitle(listing.getTitle());

        // Fills at most nine picture slots, limited by the number of gallery entries. The first
        // slot prefers the product's top-level image value when present; the others use the base
        // URL, imagesSubPath and the entry's file name.
        JSONArray pictures = MpUtils.getJSONArray(mpListing, "media_gallery_entries");
        int i = 0;
        int picCntr = 1;
        
        while ((i < pictures.length()) && (picCntr <= 9)){
            if ((picCntr==1) && (mpListing.has("image"))) {
                String url = mpListing.getString("image");
                product.setUrl_image(url, i );
            } else {
                  String url = credentialBundle.getCredential().getMerchant_id() + imagesSubPath + pictures.getJSONObject(i).getString("file");
                  product.setUrl_image(url, picCntr );
            }
            i++;
            picCntr++;
        }

        // The collected warnings become the listing message, with class warning when there are any
        // and none otherwise.
        listing.setMessage_content(errorMessage);
        listing.setMessage_class(errorMessage.isEmpty() ? "none" : "warning");

        return listingBundle;
    }

    /**
     * Prepares what the store needs before any write: the attribute set and its group, the six
     * base text attributes, every variation attribute and option, and a category id for each
     * listing that has none. Listings whose action is close or delete are skipped.
     */
    protected void createAttributesAndCategories(ListingsBundle listingsBundle) throws Exception {
        // The set id is resolved first because getSrAttributeGroupId searches inside it.
        getSrAttributeSetId();
        getSrAttributeGroupId();
        createSrBaseAttributes();
        for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
            Listing listing = listingBundle.getListing();
            if ((listing.getAction().equals("close")) || (listing.getAction().equals("delete"))) {
                continue;
            } 
            Shop_category_map shop_category_map = listingBundle.getShop_category_map();
            List<ProductVariation> productVariations = listingBundle.getProductVariations();
            if (productVariations != null) {
                if (!productVariations.isEmpty()) {
                    for (ProductVariation variation : productVariations) {
                        for (Map.Entry<String, String> entry : variation.getAttributes().entrySet()) {
                            getAttributeId(entry.getKey());
                            getAttributeOptionId(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            // Creating missing categories here, on the caller's thread, means the write threads
            // normally find every category id already set.
            if (shop_category_map.getShop_category_id().isEmpty()) {
                shop_category_map.setShop_category_id(getCategoryIdFromPathName(shop_category_map));
            }
        }
    }

    /**
     * Listings that receive a pre-check error message are removed from the input through the
     * iterator and returned with class error and status done, so the write threads never see them.
     */
    protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle) throws Exception {

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while (iter.hasNext()) {
            ListingBundle listingBundle = iter.next();
            Listing listing = listingBundle.getListing();

            String errorMessage = "";
            if (listing.getAction().equals("insert")) {
            }

            if (errorMessage.isEmpty() == false) {
                listing.setMessage_class("error");
                listing.setMessage_content(errorMessage);
                listing.setStatus("done");
                ret.getListingBundles().add(listingBundle);
                iter.remove();
            }
        }

        return ret;
    }

    /**
     * Creates attributes and categories synchronously before any thread starts, then splits the
     * remaining listings into chunks handled by background threads.
     */
    private void listListings(ListingsBundle listingsBundle) throws Exception {

        createAttributesAndCategories(listingsBundle);

        Runnable myThread = listListingsThreadDefine();
        listingsActionThreadStart(myThread, listingsBundle);
    }

    /**
     * One Runnable is shared by every chunk thread. Each thread finds its own chunk in threadsData
     * by its thread id and removes that entry at the end, which is how setListingsActions detects
     * completion.
     */
    private Runnable listListingsThreadDefine() throws Exception {
        return new Runnable() {
            @Override
            public void run() {
                ListingsBundle myListingsBundle = (ListingsBundle) threadsData.get(Thread.currentThread().getId());
                int totItems = myListingsBundle.getListingBundles().size();
                for (int cntr = 0; cntr < totItems; cntr++) {
                    ListingBundle listingBundle = myListingsBundle.getListingBundles().get(cntr);
                    Listing listing = listingBundle.getListing();
                    List<ProductVariation> productVariations = listingBundle.getProductVariations();

                    if (simulationMode) {
                        listingAction_simulation(listing);
                    } else {

                        try {
                            // Close and delete remove every variation child first, then the parent
                            // or simple product, each through a DELETE on its URL-encoded sku.
                            if ((listing.getAction().equals("close")) || (listing.getAction().equals("delete"))) {
                                if (productVariations != null) {
                                    if (!productVariations.isEmpty()) {                                        

                                        for (ProductVariation variation : productVariations) {
                                            rest("products/" + URLEncoder.encode(variation.getSku(), StandardCharsets.UTF_8.toString()), null, null, false, "DELETE");
                                            int i = 23;
                                        }

                                    }
                                }

                                // the parent or simple product
                                JSONObject response = rest("products/" + URLEncoder.encode(listing.getSku(), StandardCharsets.UTF_8.toString()), null, null, false, "DELETE");

                                saveListingPayloadRequest(listing, "DELETE");
                                saveListingPayloadResponse(listing, response.toString());

                            } else {

                                // Every other action posts the full product JSON to products. For
                                // configurable listings, listing2json has already created the
                                // children before this call.
                                JSONObject payload = new JSONObject();
                                payload.put("product", listing2json(listingBundle));
                                JSONObject response = rest("products", null, payload, false, "POST");
                                // The store's product id becomes the listing id, and the URL is
                                // rebuilt from the url_key in the response.
                                listing.setListing_id(response.get("id").toString());
                                setListingUrl(listing, response);

                                saveListingPayloadRequest(listing, payload.toString());
                                saveListingPayloadResponse(listing, response.toString());
                            }
                        } catch (MarketplaceException ex) {
                            // Errors are recorded on the listing and do not stop the chunk, so the
                            // next listing is still processed.
                            listing.setMessage_content(ex.getOriginalMessage());
                            listing.setMessage_class("error");

                        } catch (Exception ex) {
                            listing.setMessage_content(ex.getMessage());
                            listing.setMessage_class("error");
                        } finally {
                            // Every processed listing ends as waiting, whether it succeeded or
                            // failed, so setListingsActions picks each one up exactly once and
                            // marks it done.
                            listing.setStatus("waiting");
                        }
                    }
                }
                // Removing the entry is the thread's last step, so an empty threadsData means all
                // chunks have finished.
                threadsData.remove(Thread.currentThread().getId());
            }
        };
    }

    /**
     * Splits the listings into chunks of ceil(total / maxThread) items and starts one thread per
     * chunk. For example, 10 listings with 3 threads give chunks of 4, 4 and 2.
     */
    private void listingsActionThreadStart(Runnable myThread, ListingsBundle listingsBundle) throws Exception {
        int outerCntr = 0;
        int totItems = listingsBundle.getListingBundles().size();
        int maxInChunk = (totItems / maxThread) + (((totItems % maxThread) > 0) ? 1 : 0);

        while (outerCntr < totItems) {
            int innerCntr = 0;
            ListingsBundle listingsBundleChunk = new ListingsBundle();
            listingsBundleChunk.setListingBundles(new ArrayList<>());
            while ((outerCntr < totItems) && (innerCntr < maxInChunk)) {
                ListingBundle listingBundle = listingsBundle.getListingBundles().get(outerCntr++);
                Listing listing = listingBundle.getListing();
                listing.getAction();
                listingsBundleChunk.getListingBundles().add(listingBundle);
                innerCntr++;
            }
            if (listingsBundleChunk.getListingBundles().size() > 0) {
                Thread thread = new Thread(myThread);
                // The chunk is registered under the thread id before start, so the thread finds it
                // on its first lookup.
                threadsData.put(thread.getId(), listingsBundleChunk);
                thread.start();
            }
        }
    }

    /**
     * Simulates a write after 0.5 seconds. The random draw gives an error about 10% of the time, a
     * warning 6% and a fatal 5%; otherwise the listing succeeds with a random listing id.
     */
    protected void listingAction_simulation(Listing listing) {

        try {
            // simulate a short wait
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }

        listing.setStatus("waiting");

        Double random = Math.random();

        if ((random > 0.42) && (random < 0.52)) {
            listing.setMessage_class("error");
            listing.setMessage_content("zumpa zumpa");
        } else if ((random > 0.52) && (random < 0.58)) {
            listing.setMessage_class("warning");
            listing.setMessage_content("zumpa zumpa");
        } else if ((random > 0.58) && (random < 0.63)) {
            listing.setMessage_class("fatal");
            listing.setMessage_content("zumpa zumpa");
        }

        // Only error and fatal outcomes leave the listing id unset.
        if ((listing.getMessage_class().equals("fatal")) || (listing.getMessage_class().equals("error"))) {
        } else {
            listing.setListing_id(UUID.randomUUID().toString());
        }
    }

    /**
     * Builds the product JSON posted to products. For configurable listings it first creates every
     * child through variation2json and groups option values per attribute, then adds the core
     * fields, stock, up to nine Base64 images and the custom attributes.
     */
    private JSONObject listing2json(ListingBundle listingBundle) throws Exception {

        JSONObject mpListing = new JSONObject();

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();
        List<ProductVariation> productVariations = listingBundle.getProductVariations();

        // Keyed by attribute id, so each attribute appears once in configurable_product_options
        // whatever the number of variations.
        HashMap<Integer, JSONObject> configurable_product_options = new HashMap<>();
        JSONArray configurable_product_links = new JSONArray();
        if (productVariations != null) {
            if (!productVariations.isEmpty()) {
                for (ProductVariation variation : productVariations) {
                    JSONArray variation_custom_attributes = new JSONArray();
                    for (Map.Entry<String, String> entry : variation.getAttributes().entrySet()) {
                        int attribute_id = getAttributeId(entry.getKey());

                        JSONObject configurable_product_option = configurable_product_options.containsKey(attribute_id)
                                ? configurable_product_options.get(attribute_id)
                                : new JSONObject();
                        if (!configurable_product_options.containsKey(attribute_id)) {
                            configurable_product_option.put("attribute_id", attribute_id);
                            configurable_product_option.put("label", entry.getKey());
                            configurable_product_option.put("values", new JSONArray());
                            configurable_product_options.put(attribute_id, configurable_product_option);
                        }
                        String attribute_option_id = getAttributeOptionId(entry.getKey(), entry.getValue());

                        // Each option value id is added once per attribute. For example, two
                        // variations that both have the colour Red add a single value_index.
                        boolean alreadyPut = false;
                        for (int i = 0; i < configurable_product_option.getJSONArray("values").length(); i++) {
                            if ( configurable_product_option.getJSONArray("values").getJSONObject(i).get("value_index").toString().equals(attribute_option_id) ) {
                                alreadyPut = true;
                                break;
                            }
                        }

                        if ( !alreadyPut ) {
                            JSONObject value_index = new JSONObject();
                            value_index.put("value_index", Integer.parseInt(attribute_option_id));
                            configurable_product_option.getJSONArray("values").put(value_index);
                        }
     
                        // The child's own custom attributes carry the option id for each
                        // attribute, which variation2json appends to the child product.
                        variation_custom_attributes.put(formatCustomAttribute(entry.getKey(), attribute_option_id));
                    }
                    // The child is created on the store at this point, and its returned id is what
                    // links it to the parent.
                    configurable_product_links.put(variation2json(listingBundle, variation, variation_custom_attributes));
                }
            }
        }

        // A stored listing_id is sent as a numeric id; an empty one leaves id out of the payload.
        if (listing.getListing_id().isEmpty() == false)
            mpListing.put("id", Integer.parseInt(listing.getListing_id()));
        mpListing.put("sku", listing.getSku());
        // The title falls back to the product title when the listing title is empty. The same
        // fallback is used for the meta fields below.
        mpListing.put("name", (listing.getTitle().isEmpty() ? product.getTitle() : listing.getTitle()));
        mpListing.put("attribute_set_id", getSrAttributeSetId());
        mpListing.put("price", listing.getPrice());
        mpListing.put("status", 1);
        mpListing.put("visibility", 4);
        // Any variation makes the product configurable; otherwise it is simple.
        mpListing.put("type_id", (((productVariations != null) && (!productVariations.isEmpty())) ? "configurable" : "simple"));
        mpListing.put("weight", product.getWeight());

        JSONObject extension_attributes = new JSONObject();
        JSONObject stock_item = new JSONObject();
        stock_item.put("qty", listing.getQuantity());
        // in-stock status follows the quantity, so 0 or below is sent as out of stock.
        stock_item.put("is_in_stock", (listing.getQuantity() > 0d));
        extension_attributes.put("stock_item", stock_item);
        if ((productVariations != null) && (!productVariations.isEmpty())) {
            JSONArray configurable_product_options_appo = new JSONArray();
            for ( JSONObject appo : configurable_product_options.values() ) {
                configurable_product_options_appo.put( appo );
            }
            extension_attributes.put("configurable_product_options", configurable_product_options_appo);
            extension_attributes.put("configurable_product_links", configurable_product_links);
        }
        mpListing.put("extension_attributes", extension_attributes);

        if (product.getUrl().isEmpty() == false) {
            JSONArray product_links = new JSONArray();
            product_links.put(product.getUrl());
            mpListing.put("product_links", product_links);
        }

        JSONArray media_gallery_entries = new JSONArray();
        // Images 1 to 9 are read by reflection through getUrl_image1 to getUrl_image9. Empty URLs
        // and failed downloads are skipped, so the gallery can hold fewer than nine entries.
        for (Integer i = 1; i <= 9; i++) {

            Method method = Product.class.getMethod("getUrl_image" + i.toString());
            String imageUrl = (String) method.invoke(product);

            if (imageUrl.isEmpty() == false) {

                String b64 = getB64Image(imageUrl);
                if (b64.isEmpty() == false) {
                    JSONObject media_gallery_entry = new JSONObject();
                    media_gallery_entry.put("media_type", "image");
                    media_gallery_entry.put("disabled", false);

                    // Only image 1 receives the main image, small image, thumbnail and swatch
                    // roles.
                    if (i == 1) {
                        JSONArray types = new JSONArray("[\"image\",\"small_image\",\"thumbnail\",\"swatch_image\"]");
                        media_gallery_entry.put("types", types);
                    }

                    JSONObject content = new JSONObject();
                    content.put("base64EncodedData", b64);
                    String ext = ".jpg";
                    String mimeType = "image/jpeg";
                    // Extension and MIME type default to JPEG. A URL ending in .png, or with .png
                    // just before a query string such as pic.png?v=2, is sent as PNG.
                    if (imageUrl.toLowerCase().endsWith(".png") || imageUrl.toLowerCase().contains(".png?")) {
                        ext = ".png";
                        mimeType = "image/png";
                    }
                    content.put("type", mimeType);
                    // File names combine the slugged sku with the slot number, so slot 3 of sku X
                    // gets the slug of X, then -3 and the extension.
                    content.put("name", MpUtils.slugify(product.getSku()) + "-" +i.toString()+ ext);
                    media_gallery_entry.put("content", content);
                    media_gallery_entries.put(media_gallery_entry);
                }
            }
        }
        mpListing.put("media_gallery_entries", media_gallery_entries);

        // custom_attributes
        JSONArray custom_attributes = new JSONArray();
        custom_attributes.put(formatCustomAttribute("description", (listing.getDescription().isEmpty()) ? product.getDescription() : listing.getDescription()));
        custom_attributes.put(formatCustomAttribute("meta_title", (listing.getTitle().isEmpty()) ? product.getTitle() : listing.getTitle()));
        custom_attributes.put(formatCustomAttribute("meta_keyword", (listing.getTitle().isEmpty()) ? product.getTitle() : listing.getTitle()));
        custom_attributes.put(formatCustomAttribute("meta_description", (listing.getTitle().isEmpty()) ? product.getTitle() : listing.getTitle()));
        JSONObject category_ids = new JSONObject();
        category_ids.put("attribute_code", "category_ids");
        // A missing category id is resolved, and created if needed, here as well, and the result
        // is written back to the map.
        if (shop_category_map.getShop_category_id().isEmpty()) {
            shop_category_map.setShop_category_id(getCategoryIdFromPathName(shop_category_map));
        }
        // The id is sent as a one-element JSON array of strings.
        category_ids.put("value", new JSONArray( "[\"" + shop_category_map.getShop_category_id() + "\"]"));
        custom_attributes.put(category_ids);
        custom_attributes.put(formatCustomAttribute("has_options", (((productVariations != null) && (!productVariations.isEmpty())) ? "1" : "0")));
        // url_key is the slugged listing title, which is why two products with the same title
        // collide on the store, as the hint added in rest() explains.
        custom_attributes.put(formatCustomAttribute("url_key", MpUtils.slugify(listing.getTitle())));
        custom_attributes.put(formatCustomAttribute("new", "1"));

        custom_attributes.put(formatCustomAttribute("sale", "1"));

        custom_attributes.put(formatCustomAttribute("ean", product.getEan()));
        custom_attributes.put(formatCustomAttribute("isbn", product.getIsbn()));
        custom_attributes.put(formatCustomAttribute("mpn", product.getMpn()));
        custom_attributes.put(formatCustomAttribute("asin", product.getAsin()));
        custom_attributes.put(formatCustomAttribute("fupid", product.getFupid()));
        custom_attributes.put(formatCustomAttribute("brand", product.getBrand()));

        mpListing.put("custom_attributes", custom_attributes);

        return mpListing;
    }

    /**
     * Creates one child simple product for a variation immediately and returns the store's id for
     * it. The child gets visibility 1, its own stock and image, the parent's description and
     * category, and the option values passed in.
     */
    private int variation2json(ListingBundle listingBundle, ProductVariation productVariation, JSONArray variation_custom_attributes) throws Exception {

        JSONObject mpListing = new JSONObject();

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        // The title falls back from the variation to the listing, then to the product.
        String title = (productVariation.getTitle().isEmpty()) ? listing.getTitle() : productVariation.getTitle();
        title = (title.isEmpty()) ? product.getTitle() : title;
        mpListing.put("sku", productVariation.getSku());
        mpListing.put("name", title);
        mpListing.put("attribute_set_id", getSrAttributeSetId());
        mpListing.put("price", productVariation.getPrice());
        mpListing.put("status", 1);
        mpListing.put("visibility", 1);
        mpListing.put("type_id", "simple");

        JSONObject extension_attributes = new JSONObject();
        JSONObject stock_item = new JSONObject();
        stock_item.put("qty", productVariation.getQuantity());
        stock_item.put("is_in_stock", (productVariation.getQuantity() > 0));
        extension_attributes.put("stock_item", stock_item);
        mpListing.put("extension_attributes", extension_attributes);

        JSONArray media_gallery_entries = new JSONArray();
        if (productVariation.getUrl_image().isEmpty() == false) {
            String b64 = getB64Image(productVariation.getUrl_image());
            if (b64.isEmpty() == false) {
                JSONObject media_gallery_entry = new JSONObject();
                media_gallery_entry.put("media_type", "image");
                media_gallery_entry.put("disabled", false);

                JSONArray types = new JSONArray("[\"image\",\"small_image\",\"thumbnail\",\"swatch_image\"]");
                media_gallery_entry.put("types", types);

                JSONObject content = new JSONObject();
                content.put("base64EncodedData", b64);
                String ext = ".jpg";
                String mimeType = "image/jpeg";
                // A URL shorter than four characters makes substring throw; the catch keeps the
                // JPEG default in that case.
                try {
                    if (productVariation.getUrl_image().substring(productVariation.getUrl_image().length() - 4).toLowerCase().equals(".png") || productVariation.getUrl_image().toLowerCase().contains(".png?")) {
                        ext = ".png";
                        mimeType = "image/png";
                    }
                } catch (Exception ex) {
                }
                content.put("type", mimeType);
                content.put("name", MpUtils.slugify(productVariation.getSku()) + ext);
                media_gallery_entry.put("content", content);
                media_gallery_entries.put(media_gallery_entry);
            }
        }
        mpListing.put("media_gallery_entries", media_gallery_entries);

        // custom_attributes
        JSONArray custom_attributes = new JSONArray();
        custom_attributes.put(formatCustomAttribute("description", (listing.getDescription().isEmpty()) ? product.getDescription() : listing.getDescription()));
        custom_attributes.put(formatCustomAttribute("meta_title", title));
        custom_attributes.put(formatCustomAttribute("meta_keyword", title));
        custom_attributes.put(formatCustomAttribute("meta_description", title));
        JSONObject category_ids = new JSONObject();
        category_ids.put("attribute_code", "category_ids");
        if (shop_category_map.getShop_category_id().isEmpty()) {
            shop_category_map.setShop_category_id(getCategoryIdFromPathName(shop_category_map));
        }
        category_ids.put("value", new JSONArray( "[\"" + shop_category_map.getShop_category_id() + "\"]"));
        custom_attributes.put(category_ids);
        // Adding the sku to the title keeps url_key distinct among children that share one title.
        custom_attributes.put(formatCustomAttribute("url_key", MpUtils.slugify(title + "-" + productVariation.getSku())));
        custom_attributes.put(formatCustomAttribute("new", "1"));
        custom_attributes.put(formatCustomAttribute("ean", productVariation.getEan()));
        custom_attributes.put(formatCustomAttribute("isbn", productVariation.getIsbn()));
        custom_attributes.put(formatCustomAttribute("mpn", productVariation.getMpn()));

        for (int i = 0; i < variation_custom_attributes.length(); i++) {
            custom_attributes.put(variation_custom_attributes.getJSONObject(i));
        }
        mpListing.put("custom_attributes", custom_attributes);

        JSONObject payload = new JSONObject();
        payload.put("product", mpListing);

        // Posted with POST because the payload is present. The id in the reply is what
        // configurable_product_links needs.
        JSONObject response = rest("products", null, payload);

        return response.getInt("id");

    }

    /**
     * Loads the whole category tree once and flattens it into shopCategories. The method is
     * synchronized so parallel listing workers build the map only once.
     */
    private synchronized HashMap<String, JSONObject> getShopCategories() {
        if (shopCategories == null) {
            shopCategories = new HashMap<>();
            try {
                JSONObject response = rest("categories");
                if (!response.has("children_data")) {
                    exception("MP_APP_ERROR", "getShopCategories", "categories not found");
                }
                JSONArray children_data = MpUtils.getJSONArray(response, "children_data");
                for (int i = 0; i < children_data.length(); i++) {
                    // Every top-level child of the tree root is walked with no parent, so each one
                    // becomes the start of its own path.
                    categoryTreeFetch(children_data.getJSONObject(i), null, shopCategories);
                }

            } catch (Exception ex) {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getShopCategories", ex.getMessage(), ex);
            }
        }
        return shopCategories;
    }

    /**
     * Depth-first walk that adds parent_id, path_id and path_name to each node, stores the node by
     * its id, and removes children_data after descending. For example, node B under root A gets
     * the path name A, separator, B.
     */
    private void categoryTreeFetch(JSONObject category, JSONObject parent, HashMap<String, JSONObject> dictionary) throws Exception {

        if (parent != null) {
            category.put("parent_id", parent.get("id").toString());
            category.put("path_id", parent.getString("path_id") + catIdPathSep + category.get("id").toString());
            category.put("path_name", parent.getString("path_name") + catNamePathSep + category.get("name").toString());
        } else {
            category.put("parent_id", "");
            category.put("path_id", category.get("id").toString());
            category.put("path_name", category.getString("name"));
        }

        dictionary.put(category.get("id").toString(), category);

        if (category.has("children_data")) {
            JSONArray children_data = MpUtils.getJSONArray(category, "children_data");
            for (int i = 0; i < children_data.length(); i++) {
                categoryTreeFetch(children_data.getJSONObject(i), category, dictionary);
            }
            // Removing children_data after recursion keeps the stored entries free of subtrees.
            category.remove("children_data");
        }
    }

    /**
     * Indexes the categories by lower-cased path_name. When two categories share a path name, the
     * one put last wins.
     */
    private HashMap<String, JSONObject> getShopCategoriesByPathName() {
        if (shopCategoriesByPathName == null) {
            shopCategories = getShopCategories();
            shopCategoriesByPathName = new HashMap<>();
            for (JSONObject category : shopCategories.values()) {
                shopCategoriesByPathName.put(category.getString("path_name").toLowerCase(), category);
            }
        }
        return shopCategoriesByPathName;
    }

    /**
     * Among the product's category ids that are known to the store, returns the one with the
     * longest id path, keeping the first found on ties. A product without category_ids yields
     * null.
     */
    private JSONObject getMpListingCategory(JSONObject mpListing) {
        JSONObject ret = null;
        int lastRetPathLen = 0;
        JSONArray categories = (JSONArray) getProductAttribute(mpListing, "category_ids");
        if (categories == null)
            return null;
        shopCategories = getShopCategories();
        for (int i = 0; i < categories.length(); i++) {
            String category_id = categories.get(i).toString();
            if (shopCategories.containsKey(category_id)) {
                JSONObject category = shopCategories.get(category_id);
                int pathLen = category.getString("path_id").split(catIdPathSep).length;
                if (pathLen > lastRetPathLen) {
                    ret = category;
                    lastRetPathLen = pathLen;
                }
            }
        }
        return ret;
    }

    /**
     * Joins up to three category names into a path and returns the id of the matching category.
     * Without a full match it walks the levels one by one, reusing existing levels, creating
     * missing ones under the previous level, and returning the deepest id.
     */
    private String getCategoryIdFromPathName(Shop_category_map shop_category_map) {

        String ret = "";
        shopCategoriesByPathName = getShopCategoriesByPathName();

        String path_name = shop_category_map.getShop_category1();
        path_name += (shop_category_map.getShop_category2().isEmpty()) ? "" : (catNamePathSep + shop_category_map.getShop_category2());
        path_name += (shop_category_map.getShop_category3().isEmpty()) ? "" : (catNamePathSep + shop_category_map.getShop_category3());
        // Comparison ignores case because the index keys and the search path are both lower-cased.
        if (shopCategoriesByPathName.containsKey(path_name.toLowerCase())) {
            ret = shopCategoriesByPathName.get(path_name.toLowerCase()).get("id").toString();
        } else {
            // level 1
            path_name = shop_category_map.getShop_category1();
            if (shopCategoriesByPathName.containsKey(path_name.toLowerCase())) {
                ret = shopCategoriesByPathName.get(path_name.toLowerCase()).get("id").toString();
            } else {
                ret = createCategory("", shop_category_map.getShop_category1(), "", path_name);
            }

            // Accumulates the id path level by level so that createCategory can store a complete
            // path_id for each new category.
            String path_id = ret;
            // level 2
            if (!shop_category_map.getShop_category2().isEmpty()) {
                path_name += catNamePathSep + shop_category_map.getShop_category2();
                if (shopCategoriesByPathName.containsKey(path_name.toLowerCase())) {
                    ret = shopCategoriesByPathName.get(path_name.toLowerCase()).get("id").toString();
                } else {
                    ret = createCategory(ret, shop_category_map.getShop_category2(), path_id, path_name);
                }
                path_id += (catIdPathSep + ret);
            }

            // level 3
            if (!shop_category_map.getShop_category3().isEmpty()) {
                path_name += catNamePathSep + shop_category_map.getShop_category3();
                if (shopCategoriesByPathName.containsKey(path_name.toLowerCase())) {
                    ret = shopCategoriesByPathName.get(path_name.toLowerCase()).get("id").toString();
                } else {
                    ret = createCategory(ret, shop_category_map.getShop_category3(), path_id, path_name);
                }
            }
        }
        return ret;
    }

    /**
     * Posts a new active category whose level is one more than the number of names in path_name,
     * and caches it under both maps. If the store answers that it already exists, the method looks
     * it up through categories/list and caches the first match instead.
     */
    private String createCategory(String parent_id, String categoryName, String path_id, String path_name) {
        String ret = "";
        JSONObject payload = new JSONObject();
        JSONObject category = new JSONObject();
        if (!parent_id.isEmpty()) {
            category.put("parent_id", parent_id);
        }
        category.put("name", categoryName);
        category.put("is_active", true);
        // For example, a path_name with two names gives level 3.
        int level = path_name.split(catNamePathSep).length + 1;
        category.put("level", level);
        payload.put("category", category);
        try {
            JSONObject response = rest("categories", null, payload);
            ret = response.get("id").toString();
            response.put("path_id", path_id + catIdPathSep + ret);
            response.put("path_name", path_name);
            // Caching the new category under both maps lets later listings with the same path find
            // it without another request.
            shopCategories.put(ret, response);
            shopCategoriesByPathName.put(path_name.toLowerCase(), response);

        } catch (MarketplaceException ex) {
            String msg = ex.getOriginalMessage().toLowerCase();
            // The exists case is recognised from a 400 error whose text contains the English or
            // Italian word for exists.
            if (msg.contains("http error code : 400 -") && (msg.contains("esiste") || msg.contains("exists"))) {
                JSONObject params = new JSONObject();
                params.put("searchCriteria[filter_groups][0][filters][0][field]", "name");
                params.put("searchCriteria[filter_groups][0][filters][0][value]", categoryName);
                params.put("searchCriteria[filter_groups][0][filters][0][condition_type]", "eq");

                params.put("searchCriteria[filter_groups][1][filters][0][field]", "level");
                params.put("searchCriteria[filter_groups][1][filters][0][value]", level);
                params.put("searchCriteria[filter_groups][1][filters][0][condition_type]", "eq");

                params.put("searchCriteria[filter_groups][1][filters][0][field]", "parent_id");
                params.put("searchCriteria[filter_groups][1][filters][0][value]", (parent_id.isEmpty()) ? "2" : parent_id); // "2" is used as the default parent category
                params.put("searchCriteria[filter_groups][1][filters][0][condition_type]", "eq");

                // Only the first match is requested, and it is cached under the same path keys as
                // a created category would be.
                params.put("searchCriteria[page_size]", "1");
                try {
                    JSONObject response = rest("categories/list", params);
                    if (!response.has("items")) {
                        exception("MP_APP_ERROR", "createCategory", "unable to find and/or create category " + path_name + System.lineSeparator() + msg + System.lineSeparator() + "creation payload: " + payload + System.lineSeparator() + "search response: " + response.toString());
                    }
                    JSONArray items = MpUtils.getJSONArray(response, "items");
                    if (items.length() == 0) {
                        exception("MP_APP_ERROR", "createCategory", "unable to find and/or create category (0 items) " + path_name + System.lineSeparator() + msg + "creation payload: " + payload + System.lineSeparator() + "search response: " + response.toString());
                    }
                    JSONObject item = items.getJSONObject(0);
                    ret = item.get("id").toString();
                    item.put("path_id", path_id + catIdPathSep + ret);
                    item.put("path_name", path_name);
                    shopCategories.put(ret, item);
                    shopCategoriesByPathName.put(path_name.toLowerCase(), item);
                } catch (Exception ex1) {
                    throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createCategory", ex1.getMessage(), ex);
                }

            } else {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createCategory", ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createCategory", ex.getMessage(), ex);
        }
        return ret;
    }

    /**
     * Builds a custom_attributes entry. The code is slugged with underscores, so it matches the
     * codes under which getAttributeId creates and caches attributes.
     */
    private JSONObject formatCustomAttribute(String attribute_code, String value) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("attribute_code", getCodeSlug(attribute_code));
        ret.put("value", value);
        return ret;
    }

    /**
     * Searches the first 100 attribute sets for SR_ATTRIBUTE_SET_NAME, ignoring case, and caches
     * its id in srAttributeSetId. Any failure is reported as MP_SYS_ERROR.
     */
    private int getSrAttributeSetId() throws Exception {
        try {
            if (srAttributeSetId == 0) {
                int entity_type_id = 0;

                JSONObject params = new JSONObject();
                params.put("searchCriteria[page_size]", 100);

                JSONObject response = rest("products/attribute-sets/sets/list", params);

                if (!response.has("items")) {
                    exception("MP_APP_ERROR", "getSrAttributeSetId", "attribute-sets not found");
                }
                JSONArray items = MpUtils.getJSONArray(response, "items");
                for (int i = 0; i < items.length(); i++) {
                    // The entity_type_id of the first set returned is kept and later sent as
                    // skeletonId when the set has to be created.
                    entity_type_id = (entity_type_id == 0) ? items.getJSONObject(i).getInt("entity_type_id") : entity_type_id;
                    if (items.getJSONObject(i).getString("attribute_set_name").equalsIgnoreCase(SR_ATTRIBUTE_SET_NAME)) {
                        srAttributeSetId = items.getJSONObject(i).getInt("attribute_set_id");
                        break;
                    }
                }
                // When no set has the configured name, a new one is created from a skeleton set
                // and its id is cached.
                if (srAttributeSetId == 0) {

                    JSONObject attribute_set = new JSONObject();
                    attribute_set.put("attribute_set_name", SR_ATTRIBUTE_SET_NAME);
                    JSONObject payload = new JSONObject();
                    payload.put("attribute_set", attribute_set);
                    payload.put("skeletonId", entity_type_id);

                    response = rest("products/attribute-sets", null, payload);
                    srAttributeSetId = response.getInt("attribute_set_id");
                }
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "getSrAttributeSetId", ex);
        }
        return srAttributeSetId;
    }
    
    /**
     * Makes sure the six text attributes that getListingBundle reads and listing2json writes
     * exist, creating any that are missing and adding them to the set's group.
     */
    private void createSrBaseAttributes() throws Exception {
        try{
            getAttributeId("asin", "text");
            getAttributeId("ean", "text");
            getAttributeId("fupid", "text");
            getAttributeId("isbn", "text");
            getAttributeId("brand", "text");
            getAttributeId("mpn", "text");            
        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "createSrBaseAttributes", ex);
        }   
    }

    /**
     * Looks up the product-details group inside the cached attribute set and caches its id. It
     * reads the srAttributeSetId field directly, so getSrAttributeSetId must already have run, as
     * createAttributesAndCategories ensures.
     */
    private int getSrAttributeGroupId() throws Exception {
        if (srAttributeGroupId == 0) {
            try {
                JSONObject params = new JSONObject();
                params.put("searchCriteria[filter_groups][0][filters][0][field]", "attribute_set_id");
                params.put("searchCriteria[filter_groups][0][filters][0][value]", srAttributeSetId);
                params.put("searchCriteria[filter_groups][0][filters][0][condition_type]", "eq");

                params.put("searchCriteria[filter_groups][1][filters][0][field]", "attribute_group_code");
                params.put("searchCriteria[filter_groups][1][filters][0][value]", "product-details");
                params.put("searchCriteria[filter_groups][1][filters][0][condition_type]", "eq");

                params.put("searchCriteria[page_size]", "1");
                JSONObject response = rest("products/attribute-sets/groups/list", params);
                if (!response.has("items")) {
                    exception("MP_APP_ERROR", "getSrAttributeGroupId", "attributes-group not found");
                }
                JSONArray items = MpUtils.getJSONArray(response, "items");
                srAttributeGroupId = items.getJSONObject(0).getInt("attribute_group_id");
            } catch (Exception ex) {
                exception("MP_SYS_ERROR", "getSrAttributeGroupId", ex);
            }
        }
        return srAttributeGroupId;
    }

    /**
     * Loads the first 1000 product attributes once into shopAttributes, keyed by attribute_code.
     * Later calls return the cached map without a request.
     */
    private HashMap<String, JSONObject> getAttributes() throws Exception {

        if (shopAttributes == null) {
            shopAttributes = new HashMap<>();
            try {
                JSONObject params = new JSONObject();
                params.put("searchCriteria[page_size]", 1000);

                JSONObject response = rest("products/attributes", params);
                if (!response.has("items")) {
                    exception("MP_APP_ERROR", "getAttributes", "items not found");
                }
                JSONArray items = MpUtils.getJSONArray(response, "items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    shopAttributes.put(item.getString("attribute_code"), item);
                }
                
            } catch (Exception ex) {
                exception("MP_SYS_ERROR", "getAttributes", ex);
            }
        }
        return shopAttributes;
    }
    /**
     * Attributes created for variations default to the select input type.
     */
    private int getAttributeId(String attribute_code) throws Exception {
        return getAttributeId(attribute_code, "select");
    }

    /**
     * Returns the id of the attribute with the slugged code, creating it with the given input type
     * when it is missing. A new attribute is also assigned to the attribute set's group with sort
     * order 200.
     */
    private int getAttributeId(String attribute_code, String frontend_input) throws Exception {
        int ret = 0;

        srAttributeSetId = getSrAttributeSetId();
        shopAttributes = getAttributes();

        if (shopAttributes.containsKey(getCodeSlug(attribute_code))) {
            JSONObject attribute = shopAttributes.get(getCodeSlug(attribute_code));
            ret = attribute.getInt("attribute_id");
        } else {

            // New attributes are store-scoped, user-defined and not required, visible on the front
            // end and used in product listings. They start with no options, and the label is the
            // code as given before slugging.
            JSONObject attribute = new JSONObject();
            attribute.put("is_wysiwyg_enabled", false);
            attribute.put("is_html_allowed_on_front", false);
            attribute.put("used_for_sort_by", false);
            attribute.put("is_filterable", false);
            attribute.put("is_filterable_in_search", true);
            attribute.put("is_used_in_grid", true);
            attribute.put("is_visible_in_grid", false);
            attribute.put("is_filterable_in_grid", true);
            attribute.put("position", 0);
            attribute.put("apply_to", new JSONArray());
            attribute.put("is_searchable", "0");
            attribute.put("is_visible_in_advanced_search", "0");
            attribute.put("is_comparable", "0");
            attribute.put("is_used_for_promo_rules", "0");
            attribute.put("is_visible_on_front", "1");
            attribute.put("is_visible_in_advanced_search", "0");
            attribute.put("used_in_product_listing", "1");
            attribute.put("is_visible", true);
            attribute.put("scope", "store");
            attribute.put("attribute_code", getCodeSlug(attribute_code));
            attribute.put("frontend_input", frontend_input);
            attribute.put("entity_type_id", "4");
            attribute.put("is_required", false);
            attribute.put("options", new JSONArray());
            attribute.put("is_user_defined", true);
            attribute.put("default_frontend_label", attribute_code);
            attribute.put("is_unique", "0");
            attribute.put("validation_rules", new JSONArray());

            JSONObject payload = new JSONObject();
            payload.put("attribute", attribute);

            try {
                JSONObject response = rest("products/attributes", null, payload);
                ret = response.getInt("attribute_id");
                // The created attribute is cached under its slugged code before the set
                // assignment, so later calls find it even if that assignment fails.
                shopAttributes.put(getCodeSlug(attribute_code), response);

                payload = new JSONObject();
                payload.put("attribute_set_id", srAttributeSetId);
                payload.put("attribute_group_id", getSrAttributeGroupId());
                payload.put("attribute_code", getCodeSlug(attribute_code));
                payload.put("sort_order", 200);
                rest("products/attribute-sets/attributes", null, payload);
                int i = 23;
            } catch (Exception ex) {
                exception("MP_SYS_ERROR", "getAttributeId", ex);
            }
        }

        return ret;
    }

    /**
     * Finds an option value by label, ignoring case, in the cached attribute. If there is none it
     * adds the option and takes the new id either from an id_ reply or by reloading the option
     * list. The method throws if still no id is found.
     */
    private String getAttributeOptionId(String attribute_code, String option_label) throws Exception {

        String ret = "";
        shopAttributes = getAttributes();
        JSONObject attribute = shopAttributes.get(getCodeSlug(attribute_code));
        JSONArray options = MpUtils.getJSONArray(attribute, "options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("label").equalsIgnoreCase(option_label)) {
                ret = options.getJSONObject(i).getString("value");
                break;
            }
        }
        if (ret.isEmpty()) {

            JSONObject option = new JSONObject();
            option.put("label", option_label);

            JSONObject payload = new JSONObject();
            payload.put("option", option);
            try {
                JSONObject response = rest("products/attributes/" + getCodeSlug(attribute_code) + "/options", null, payload, true);
                // For example, a reply of id_57 gives the option id 57, which is appended to the
                // cached options so a repeated label needs no further request.
                if (response.getString("response").startsWith("id_")) {
                    String[] elems = response.getString("response").split("_");
                    ret = elems[1];
                    option.put("value", ret);
                    options.put(option);
                    attribute.put("options", options);
                } else if (response.getString("response").equalsIgnoreCase("true")) {
                    response = rest("products/attributes/" + getCodeSlug(attribute_code) + "/options");
                    options = response.getJSONArray("response");
                    attribute.put("options", options);
                    for (int i = 0; i < options.length(); i++) {
                        if (options.getJSONObject(i).getString("label").equalsIgnoreCase(option_label)) {
                            ret = options.getJSONObject(i).getString("value");
                            break;
                        }
                    }
                } else {
                    exception("MP_SYS_ERROR", "getAttributeOptionId", "unable to set option: " + response.getString("response"));
                }
            } catch (Exception ex) {
                exception("MP_SYS_ERROR", "getAttributeOptionId", ex);
            }
        }

        if (ret.isEmpty()) {
            exception("MP_SYS_ERROR", "getAttributeOptionId", "unable to find id for attribute_code: " + attribute_code + " and option_label : " + option_label);
        }
        return ret;
    }

    /**
     * Hyphens produced by slugify become underscores; for example, a slug shoe-size becomes
     * shoe_size.
     */
    private String getCodeSlug(String string) throws Exception {
        return MpUtils.slugify(string).replace("-", "_");
    }

    /**
     * Sets the listing URL from the url_key custom attribute of the product the store returned, as
     * the base URL followed by url_key and .html, adding a slash only when the base URL lacks one.
     */
    private void setListingUrl(Listing listing, JSONObject mpProduct) throws Exception {

        JSONArray custom_attributes = MpUtils.getJSONArray(mpProduct, "custom_attributes");
        int l = custom_attributes.length();
        for (int i = 0; i < l; i++) {
            JSONObject custom_attribute = custom_attributes.getJSONObject(i);
            if (MpUtils.getStringIfSet(custom_attribute, "attribute_code").equalsIgnoreCase("url_key")) {
                listing.setUrl( credentialBundle.getCredential().getMerchant_id() + (( credentialBundle.getCredential().getMerchant_id().substring(credentialBundle.getCredential().getMerchant_id().length()-1).equals("/") )?"":"/") + MpUtils.getStringIfSet(custom_attribute, "value") + ".html");
                break;
            }
        }

    }

    // class implementations end
}

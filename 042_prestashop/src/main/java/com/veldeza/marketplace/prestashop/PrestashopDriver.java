/*
 * Connects the generic marketplace driver contract to a PrestaShop webservice. Orders and customer
 * messages are listed by date, then fetched one by one with their related resources and turned
 * into Order_head, Order_row and Shop_message objects. State changes and tracking numbers are
 * written back as new order histories and order updates. Every call goes through one lazily built
 * PrestashopRestClient, which is shared with the category cache used by mapShopCategories. Listing
 * upload and catalog download follow a polling protocol: the first call, made with empty async
 * session data in the SystemBundle, starts worker threads and stores "isThreadRunning"; later
 * calls collect finished results, and the data returns to empty once the workers have ended.
 */
package com.veldeza.marketplace.prestashop;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.veldeza.common.catalog.CoreTimerStatistics;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.guava.MemoizingSupplierWithInvalidation;
import com.veldeza.common.guava.SupplierWithInvalidation;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.OrderHeadDriverInfo;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.common.rest.exceptions.RestException;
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
import com.veldeza.marketplace.prestashop.cache.PrestashopCache;
import com.veldeza.marketplace.prestashop.cache.PrestashopCategoryCache;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the state of one listing upload and one catalog download at a time, in
 * instance fields that survive between the calls of the polling protocol, so a new job overwrites
 * what the previous one left.
 */
public class PrestashopDriver extends MarketplaceDriver {

    private static final Logger logger = LoggerFactory.getLogger(PrestashopDriver.class);

    // pay attention to the order of creation of the stuff
    private Supplier<PrestashopRestClient> restClient = Suppliers.memoize(()
            -> new PrestashopRestClient(credentialBundle
            , connectionTimeout, communicationTimeout, getDriverLogger()));
    /**
     * Building the cache calls restClient.get(), so the cache and the driver share the same client
     * instance, and the first use of either creates the client.
     */
    private Supplier<PrestashopCache> prestashopCache = Suppliers.memoize(()
            -> new PrestashopCache(restClient.get(), getDriverLogger().get()));

    /**
     * Delegates unchanged to the parent; the rest client, cache, loader and sender pick up
     * whatever getDriverLogger() holds at the moment they are built.
     */
    @Override
    public void setDriverLogger(DriverLogger driverLogger) {
        super.setDriverLogger(driverLogger);
    }

    public PrestashopDriver(CredentialBundle credentialBundle) {
        super(credentialBundle);

        // give more time to execute the rest call
        communicationTimeout = 120000;
        // allow a self signed certificate
        disableSSLCertificateChecking();
        // The default of true applies only when the parent left the flag null, so a value already
        // set is kept.
        if (excludeListingsWithoutImage == null) {
            excludeListingsWithoutImage = true;
        }
        try {
            // A null or non-JSON extra_info, or a failure reading the key, ends in the empty
            // catch, and maxThread keeps the value it had, which is also passed to getIntIfSet as
            // the fallback.
            JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
            maxThread = MpUtils.getIntIfSet(credentialExtraInfo, Credential.ExtraInfoField.MAX_THREAD.getKey(), maxThread);
        }
        catch (Exception e){
            // nothing happens here
        }
    }

    /**
     * Static capability answers: listings go in batches of 1000 and are uploaded serially, a shop
     * category map is required, and pre-sale, inventory download, message download, relevance and
     * product tax codes are all reported as supported.
     */
    public static Integer getPreferredListingBatchSize() {
        return 1000;
    }

    public static boolean isListingUploadSerial() {
        return true;
    }

    public static Boolean isShopCategoryMapRequired() {
        return true;
    }

    public static Boolean isPreSaleSupported() {
        return true;
    }

    public static Boolean isInventoryDownloadSupported() {
        return true;
    }

    public static Boolean isGetMessagesSupported() {
        return true;
    }
    public static Boolean isRelevanceSupported() {return true;}

    public static Boolean isProductTaxCodeSupported() {
        return true;
    }

    /**
     * Returns a new, empty map on every call, whatever the channel passed in.
     */
    public static Map<String, String> getProductTaxCodes(Channel channel) {
        Map<String, String> taxCodes = new HashMap();
        return taxCodes;
    }

    /**
     * Attaches to the given setting the field constraints this driver uses for its type and
     * returns that same instance, not a copy; a setting whose type matches no branch gets an empty
     * constraint map.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) {
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();
        if ( parsedEntity instanceof MarkupSetting) {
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
        }
        else if ( parsedEntity instanceof PaymentSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<String>(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));
        }
        else if ( parsedEntity instanceof QuantitySetting) {
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0, true));
        }
        else if ( parsedEntity instanceof ShippingSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
            // Shipping constraints are placed on a detail, not on the setting: one
            // ShippingSettingDetail is built, given these constraints, and set as the only detail,
            // replacing whatever details the setting had before.
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();

            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));

            fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));

            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));


            fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.0, true));
            fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(false, false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));

            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);

            ((ShippingSetting)parsedEntity).setDetails(details);
        }
        else if ( parsedEntity instanceof TemplateSetting) {
            fc.put("template", new FieldSettingConstraint(true, false, "", true));
        }
        else if ( parsedEntity instanceof TitleSetting) {
            fc.put("title_format", new FieldSettingConstraint(true, false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));
        }
        else if ( parsedEntity instanceof PolicySetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false, false, "", false));
            fc.put("return_days", new FieldSettingConstraint(false, false, 0, false));
            fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", false));
            fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", false));
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
        }
        else if ( parsedEntity instanceof ShopCatalogSetting) {
            fc.put("image_url_replacement", new FieldSettingConstraint(true, false, false, true));
        }
        // The map is set even when no branch matched, so an unknown setting type ends up with
        // empty constraints instead of keeping its previous ones.
        ret.setFieldConstraints(fc);
        return ret;
    }

    /**
     * Lists the fields of an order head or an order row that are read-only for this driver,
     * matched on the simple class name; any other class name yields an empty list.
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

            // The _dd names are the delivery-address fields that getOrderBundle fills from
            // id_address_delivery.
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

    /** accepts any server certificate; set on the connections to the shop only */
    static SSLSocketFactory trustAllSocketFactory;

    /**
     * builds the SSL socket factory that accepts any server certificate
     */
    private static void disableSSLCertificateChecking() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                // Not implemented
            }

            @Override
            public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                // Not implemented
            }
        }};

        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            sc.init(null, trustAllCerts, new SecureRandom());

            trustAllSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes the credential by running the default seven-day order download, so any exception
     * during it means rejection; each order in that window is fully loaded along the way.
     */
    @Override
    public Boolean checkCredential() {
        try {
            getOrders(new SystemBundle());
            return true;
        } catch (Exception ex) {
            // When the exception wraps a MarketplaceException, that cause is stored as the failure
            // instead of the wrapper, so the recorded error is the marketplace error itself.
            if (ex.getCause() instanceof MarketplaceException) {
                setFailureException((MarketplaceException) ex.getCause());
            }
            else {
                setFailureException(ex);
            }
            return false;
        }
    }

    private PrestashopRestClient getRestClient() {
        return restClient.get();
    }

    public PrestashopCache getPrestashopCache() {
        return prestashopCache.get();
    }

    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle) {
        // The default window ends now and starts seven days earlier; for example, a call at noon
        // on the 10th asks for orders updated since noon on the 3rd.
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();
        return getOrders(systemBundle, from, to);
    }

    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date inToDate) {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        // A null end date is replaced with the current time, so an open-ended call reaches up to
        // now.
        Date toDate = inToDate==null ? new Date() : inToDate;
        JSONObject params = new JSONObject();
        // The filter is a bracketed pair on date_upd, so orders are chosen by last update, not by
        // creation, and an order edited inside the window comes back even when it is old; date=1
        // is sent together with the filter.
        params.put("filter[date_upd]", "[" + MpUtils.datetime2mysql(fromDate) + "," + MpUtils.datetime2mysql(toDate) + "]");
        params.put("date", 1);
        try {
            JSONObject response = getRestClient().rest("orders", params);

            JSONArray mpOrderList = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "orders"), "order");
            // The list call yields only ids, so each order is fetched again by id and converted by
            // getOrderBundle, which costs one request per order plus the requests for its
            // relations.
            for (int i = 0; i < mpOrderList.length(); i++) {
                JSONObject mpOrder = getRestClient().rest("orders/" + mpOrderList.getJSONObject(i).get("id").toString()).getJSONObject("order");
                ret.orderBundles.add(getOrderBundle(mpOrder));
            }
        } catch (RestException re) {
            // The HTTP error details are logged, and the same RestException is rethrown, so
            // callers such as checkCredential still see the failure.
            getDriverLogger().get().info("error during getOrders from {} to {}: {}", fromDate, inToDate, re.getHttpError().printAsHttpErrorMessage(), re);
            throw re;
        }
        return ret;
    }

    @Override
    public OrdersBundle getOrder(String orderId) {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        try {
            JSONObject params = new JSONObject();
            params.put("filter[reference]", orderId);
            JSONObject response = getRestClient().rest("orders", params);

            JSONArray mpOrderList = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "orders"), "order");
            if (mpOrderList.length()>0) {
                JSONObject mpOrder = getRestClient().rest("orders/" + mpOrderList.getJSONObject(0).get("id").toString()).getJSONObject("order");
                ret.orderBundles.add(getOrderBundle(mpOrder));
            }


        } catch (RestException re) {
            getDriverLogger().get().info("error during getOrder {}: {}", orderId, re.getHttpError().printAsHttpErrorMessage(), re);
            throw re;
        }
        return ret;
    }

    @Override
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        // Acceptance and payment both write the same state id 2 through setOrdersStatus, so
        // calling both adds two identical history entries.
        return setOrdersStatus(ordersBundle, "2");
    }

    // there is no difference between the acceptance and the payment
    @Override
    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        return setOrdersStatus(ordersBundle, "2");
    }

    // sets the shipped state, then writes the tracking code on each order that has one
    @Override
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        // The state change runs for every order before any tracking is written, so a later
        // tracking failure leaves all orders already moved to state 4.
        setOrdersStatus(ordersBundle, "4");
        for (OrderBundle orderBundle : ordersBundle.orderBundles) {
            // Orders whose tracking string is empty skip the lookup and the update entirely.
            if (!orderBundle.getOrder_head().getTracking().isEmpty()) {
                try {
                    JSONObject params = new JSONObject();
                    // The order is found again by its reference and the first match is used; with
                    // no match getJSONObject(0) throws, and the generic catch turns that into an
                    // MP_SYS_ERROR MarketplaceException.
                    params.put("filter[reference]", orderBundle.order_head.getCode());
                    JSONObject response = getRestClient().rest("orders", params);

                    JSONArray mpOrderList = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "orders"), "order");

                    // The whole order is fetched and sent back with only shipping_number changed,
                    // so the PUT carries every other field as the shop returned it.
                    JSONObject mpOrder = getRestClient().rest("orders/"
                            + mpOrderList.getJSONObject(0).get("id").toString())
                            .getJSONObject("order");

                    mpOrder.put("shipping_number", orderBundle.order_head.getTracking());

                    JSONObject payloadContainer = new JSONObject();
                    payloadContainer.put("order", mpOrder);

                    getRestClient().rest("orders", null, payloadContainer, "PUT");
                } catch (RestException re) {
                    // The RestException catch comes before the generic one, so the REST error is
                    // logged and rethrown as is instead of being wrapped; either way the remaining
                    // orders are not processed.
                    getDriverLogger().get().info("error during set tracking for {} : {}", orderBundle.order_head.getCode_number(), re.getHttpError().printAsHttpErrorMessage(), re);
                    throw re;
                } catch (Exception ex) {
                    throw new MarketplaceException("MP_SYS_ERROR", getClass().getSimpleName() + ".setOrdersShipment", ex);
                }
            }
        }
        return ordersBundle;
    }

    @Override
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        // Cancellation writes state id 6, one of the ids that getOrderBundle reads back directly
        // as cancelled.
        return setOrdersStatus(ordersBundle, "6");
    }

    @Override
    // Prestashop doesn't support this capability
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) {

        return ordersBundle;
    }

    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {
        try {
            List<Shop_message> ret = new ArrayList<>();
            JSONObject params = new JSONObject();
            params.put("filter[date_upd]", "[" + MpUtils.datetime2mysql(fromDate) + "," + MpUtils.datetime2mysql(toDate) + "]");
            params.put("date", 1);
            JSONObject response = getRestClient().rest("customer_messages", params);

            JSONArray mpList = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "customer_messages"), "customer_message");
            for (int i = 0; i < mpList.length(); i++) {
                // The href of each list entry is used directly as the path of the follow-up call,
                // so message_id holds that href, not the numeric id; the numeric id is read later
                // from the message itself.
                String message_id = mpList.getJSONObject(i).get("href").toString();

                JSONObject mpMessage = getRestClient().rest(message_id).getJSONObject("customer_message");
                JSONObject mpThread = hydrateRelation(mpMessage, "id_customer_thread");
                JSONObject mpCustomer;
                try {
                    mpCustomer = hydrateRelation(mpThread, "id_customer");
                } catch (RuntimeException re) {
                    // Only the thread id and the raw customer id are logged, with optString
                    // falling back to N/A when the relation has no content.
                    int thread_id = mpThread.getInt("id");
                    String customer_id = mpThread.getJSONObject("id_customer").optString("content", "N/A");
                    getDriverLogger().get().error("for message {} thread {} unable to hydrate customer {}",
                            message_id, thread_id, customer_id);
                    mpCustomer = new JSONObject();
                }
                JSONObject mpOrder;
                try {
                    mpOrder = hydrateRelation(mpThread, "id_order");
                } catch (RuntimeException re) {
                    int thread_id = mpThread.getInt("id");
                    String order_id = mpThread.getJSONObject("id_order").optString("content", "N/A");
                    getDriverLogger().get().error("for message {} thread {} unable to hydrate order {}",
                            message_id, thread_id, order_id);
                    // continue with foreach
                    continue;
                }

                Shop_message shop_message = new Shop_message();
                shop_message.setFrom_email(MpUtils.getStringIfSet(mpCustomer, "email", "N/A"));
                // The name is last name, a space, then first name, each falling back to N/A; a
                // customer that failed to load therefore gives "N/A N/A".
                shop_message.setFrom_name(MpUtils.getStringIfSet(mpCustomer, "lastname", "N/A")
                        + " "
                        + MpUtils.getStringIfSet(mpCustomer, "firstname", "N/A"));
                // Every message is marked as allowing a reply that is not public.
                shop_message.setIs_response_allowed(1);
                shop_message.setIs_response_public(0);
                shop_message.setMessage(MpUtils.getStringIfSet(mpMessage, "message"));
                shop_message.setMessage_date(MpUtils.getDateIfSet(mpMessage, "date_upd"));
                shop_message.setMessage_id(MpUtils.getStringIfSet(mpMessage, "id"));
                shop_message.setOrder_code(MpUtils.getStringIfSet(mpOrder, "reference"));
                shop_message.setSubject("Ref. " + shop_message.getOrder_code());

                // message_info keeps the thread id and the order id as JSON, pretty-printed with
                // an indent of 4.
                JSONObject message_info = new JSONObject();
                message_info.put("id_customer_thread", MpUtils.getStringIfSet(mpThread, "id"));
                message_info.put("id_order", MpUtils.getStringIfSet(mpOrder, "id"));
                shop_message.setMessage_info(message_info.toString(4));
                ret.add(shop_message);
            }
            return ret;
        } catch (RestException re) {
            getDriverLogger().get().info("error during getMessages from {} to {}: {}", fromDate, toDate, re.getHttpError().printAsHttpErrorMessage(), re);
            throw re;
        }
    }


    @Override
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) {
        // A plain download: products without their combinations, through the same path that
        // getExtendedListings uses.
        return unifiedGetListings(systemBundle, false);
    }

    /**
     * for every product you load all the combination
     */
    @Override
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) {
        return unifiedGetListings(systemBundle, true);
    }


    /**
     * Resolves each unmapped shop category path to a shop category id by walking the category tree
     * one level at a time, starting under parent id 2. A path is mapped only if every non-empty
     * level is found. For example, if category1 is found as id 10 but category2 is missing, the
     * second lookup returns null and the row stays unmapped. If category3 is empty, the id of the
     * category2 match is used.
     */
    @Override
    public Shop_category_mapsBundle mapShopCategories(SystemBundle systemBundle, Shop_category_mapsBundle shop_category_mapsBundle) {

        // it's a simulation
        if (simulationMode) {
            // In simulation mode the shop is never called; the rows get random UUIDs after a
            // delay.
            return mapShopCategories_simulation(shop_category_mapsBundle);
        }
        for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {

            // Rows that already have a shop_category_id were mapped earlier and are left as they
            // are.
            if (!shop_category_map.getShop_category_id().isEmpty())
                continue;

            PrestashopCategoryCache.Category prestashopCategory = null;
            // An empty first level leaves the category null, so no deeper level is looked up and
            // the row stays unmapped.
            if (!shop_category_map.getShop_category1().isEmpty())
                prestashopCategory = prestashopCache.get().getCategoryByParentIdAndName(2, shop_category_map.getShop_category1());

            if (prestashopCategory != null && !shop_category_map.getShop_category2().isEmpty())
                prestashopCategory = prestashopCache.get().getCategoryByParentIdAndName(prestashopCategory.id(), shop_category_map.getShop_category2());

            if (prestashopCategory != null && !shop_category_map.getShop_category3().isEmpty())
                prestashopCategory = prestashopCache.get().getCategoryByParentIdAndName(prestashopCategory.id(), shop_category_map.getShop_category3());

            if (prestashopCategory != null)
                shop_category_map.setShop_category_id(Integer.toString(prestashopCategory.id()));

        }

        return shop_category_mapsBundle;
    }

    /**
     * Built once per driver by the parent's buildCoreTimerStatistics and reused by every
     * setListingsActions call, so the start, messages and stop of all calls go to one statistics
     * object.
     */
    private final SupplierWithInvalidation<CoreTimerStatistics> coreTimeStatisticsSupplier = new MemoizingSupplierWithInvalidation<>(super::buildCoreTimerStatistics);

    /**
     * service sending the listings in asynchronous mode, alive between the calls of setListingsActions
     */
    private volatile DriverMultithreadService<ListingBundle> multithreadService;

    /**
     * Uploads listings through the polling protocol carried in the systemBundle session data: an
     * empty value starts a job, "isThreadRunning" means that later calls collect sent listings,
     * and the value goes back to empty once the job has ended. Only asynchronous calls with a
     * system bundle are accepted. Any exception, including the application error thrown here,
     * leaves as MP_SYS_ERROR built by buildMarketplaceException.
     */
    @Override
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {

        if (!asyncMode || systemBundle == null) {
            throw new MarketplaceException("MP_APP_ERROR", getClass().getSimpleName() + ".setListingsActions", "Synchronous call not supported");
        }

        CoreTimerStatistics coreStatistics = coreTimeStatisticsSupplier.get();
        try {
            // in this way there is no status message in the listing
            ListingsBundle ret = new ListingsBundle();
            ret.setListingBundles(new ArrayList<>());
            ret.setIs_for_channel_only(true);

            // first call
            if (systemBundle.getAsyncSessionData().isEmpty()) {

                try {
                    coreStatistics.start("first call to setListingsActions");
                    // Partial results tell the caller to call again for the rest, and the session
                    // data marks the job as running before any listing is sent.
                    systemBundle.setSupportsPartialResults(true);
                    systemBundle.setAsyncSessionData("isThreadRunning");

                    coreStatistics.addMessage("listingsBundle size before avoidFatalOnSetListings: {}", listingsBundle.getListingBundles().size());
                    // remove obvious errors
                    ret = avoidFatalOnSetListings(listingsBundle);
                    coreStatistics.addMessage("listingsBundle size after avoidFatalOnSetListings: {}", listingsBundle.getListingBundles().size());

                    // The lock and the null check stop a new job from replacing a service that is
                    // still being polled; a second start while one is live fails checkState and
                    // surfaces as MP_SYS_ERROR.
                    synchronized (this) {
                        Preconditions.checkState(multithreadService == null);
                        multithreadService = new DriverMultithreadService<>(maxThread);
                        coreStatistics.addMessage("created multithreadService with {} thread for {} listings", maxThread, listingsBundle.getListingBundles().size());

                        // One sender serves every task of the job, built from this bundle, so its
                        // forceSendingImages flag applies to all the listings.
                        PrestashopListingSender prestashopListingSender = buildPrestashopListingSender(listingsBundle);

                        try {
                            for (final ListingBundle lb : listingsBundle.getListingBundles()) {
                                // Each task sends one listing and only then queues it, so the
                                // queue holds only listings whose send returned; a send that
                                // throws never reaches queue.add.
                                multithreadService.submit(queue -> {
                                    prestashopListingSender.sendListing(lb);
                                    queue.add(lb);
                                });
                            }
                        } finally {
                            // Runs even when a submit throws, so the service is shut down whether
                            // or not every listing was submitted.
                            if (multithreadService != null)
                                multithreadService.shutdown();
                            coreStatistics.addMessage("submitted all the listings to the multithread service");
                        }
                    }

                    return ret;
                } finally {
                    coreStatistics.stop();
                }

            } else {

                try {
                    // A later call hands back the listings finished since the previous call and
                    // marks each of them done.
                    multithreadService.drainTo(ret.getListingBundles());
                    ret.getListingBundles().stream().forEach(listingBundle -> listingBundle.getListing().setStatus("done"));
                    // The request cache statistics of the rest client are logged when the drained
                    // count is a multiple of 10, including 0.
                    if (multithreadService.drainCount() % 10 == 0) {
                        coreStatistics.addMessage("after {} listing sent apiServer statistics: {}", multithreadService.drainCount(), getRestClient().getRequestCacheStats());
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    // Under the same lock used at the start, the job is closed once the service
                    // reports termination. A final drain picks up listings finished between the
                    // first drain and the check. The session data is then cleared, which tells the
                    // caller to stop, and the field is reset so that a new job can start.
                    synchronized (this) {
                        if (multithreadService == null || multithreadService.isTerminated()) {
                            if (multithreadService != null) {
                                multithreadService.drainTo(ret.getListingBundles());
                                ret.getListingBundles().stream().forEach(listingBundle -> listingBundle.getListing().setStatus("done"));
                            }
                            systemBundle.setAsyncSessionData("");
                            multithreadService = null;
                        }
                    }
                }
                return ret;
            }
        } catch (Exception ex) {
            throw buildMarketplaceException("MP_SYS_ERROR", "setListingsActions", ex.getMessage(), ex);
        }
    }

    private PrestashopListingSender buildPrestashopListingSender(ListingsBundle listingsBundle) {
        // The logger, cache, credential, image flag and simulation flag are captured now, while
        // the rest client goes in as its supplier; the anonymous subclass sends payload saving
        // back to this driver's own save methods.
        DriverLogger _driverLogger = getDriverLogger().get();
        PrestashopCache _prestashopCache = prestashopCache.get();
        Credential cred = credentialBundle.getCredential();
        Boolean forceSendingImages = listingsBundle.getForceSendingImages();
        return new PrestashopListingSender(restClient, _driverLogger, _prestashopCache, cred, forceSendingImages, simulationMode) {
            @Override
            protected void saveListingPayloadResponse(Listing listing, String payload) {
                PrestashopDriver.this.saveListingPayloadResponse(listing, payload);
            }

            @Override
            protected void saveListingPayloadRequest(Listing listing, String payload) {
                PrestashopDriver.this.saveListingPayloadRequest(listing, payload);
            }
        };
    }

    /**
     * It simulates a call to the marketplace for mapping the categories.
     * It sleeps a random time, then gives a UUID to each category
     */
    protected Shop_category_mapsBundle mapShopCategories_simulation(Shop_category_mapsBundle shop_category_mapsBundle) {
        // pick a random delay up to 5 minutes
        Long response_delay = Double.valueOf(Math.random() * 60000.0 * 5.0).longValue();
        // delays up to 2 minutes get 2 more minutes
        response_delay = response_delay + (response_delay > 120000 ? 0 : 120000);
        // The delay computed above falls between 120000 and 300000 ms: a draw of 0.3 gives 90000,
        // which is raised to 210000, while 0.6 gives 180000, which is kept.
        try {
            Thread.sleep(response_delay);
        } catch (InterruptedException ie) {
            // An interrupt is rethrown unchecked before any row gets an id.
            throw new RuntimeException(ie);
        }
        // Every row gets a fresh UUID, including rows that already had an id.
        for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {
            shop_category_map.setShop_category_id(UUID.randomUUID().toString());
        }
        return shop_category_mapsBundle;
    }

    /**
     * Reads the content of a relation object, which holds the related id; used for current_state
     * so that the state id can be checked without loading the state.
     */
    private String getRelationId(JSONObject relation, String relationKey) {
        return MpUtils.getStringIfSet(MpUtils.getObjIfSet(relation, relationKey), "content");
    }

    /**
     * Given the information retrieved from the marketplace,
     * retrieves the information from relations and prepares the {@link OrderBundle}.
     * An error while loading a relation doesn't stop the processing:
     * it is appended to the status message of the {@link Order_head}.
     */
    private OrderBundle getOrderBundle(JSONObject mpOrder) {
        OrderBundle orderBundle = new OrderBundle();
        // The head is created and attached to the bundle before anything can fail, so even a
        // bundle returned after an error carries a head with its status message.
        Order_head order_head = orderBundle.order_head = new Order_head();

        // Appends to the status message instead of replacing it, so several relation failures on
        // one order all stay visible. Each entry starts after line breaks. For a
        // MarketplaceException the entry adds the original message before the stack trace; any
        // other throwable gets the stack trace alone.
        BiConsumer<String, Throwable> appendStatusMessage = (String message, Throwable throwable) -> {
            String baseMessage;
            if (order_head.getStatus_message() == null) {
                baseMessage = "";
            } else {
                baseMessage = order_head.getStatus_message() + "\n";
            }
            if (throwable == null) {
                order_head.setStatus_message(baseMessage + "\n" + message);
            } else {// throwable != null
                if (throwable instanceof MarketplaceException) {
                    MarketplaceException marketplaceException = (MarketplaceException) throwable;
                    order_head.setStatus_message(baseMessage + "\n" + message + ": " + marketplaceException.getOriginalMessage() + "\n" + Throwables.getStackTraceAsString(throwable));
                } else {
                    order_head.setStatus_message(baseMessage + "\n" + message + "\n" + Throwables.getStackTraceAsString(throwable));
                }
            }
        };

        try {
            // The raw order JSON is stored first, so it is present even when a later step fails.
            order_head.setDriver_info(mpOrder.toString());

            /**
             * Buyer information
             */
            try {
                // Each relation is loaded in its own try, so a failed customer, address, carrier
                // or state only adds a status entry, and the other fields are still filled.
                JSONObject customer = hydrateRelation(mpOrder, "id_customer");
                order_head.setBuyer_user_id(MpUtils.getStringIfSet(customer, "id"));
                order_head.setBuyer_email(MpUtils.getStringIfSet(customer, "email"));
            } catch (MarketplaceException me) {
                appendStatusMessage.accept("error loading customer from order. Check api authorization on Prestashop site", me);
            }

            // address with the invoice
            try {
                // The invoice address fills the buyer fields; the country, state and currency
                // lookups sit inside this try, so a failed address load skips all three with a
                // single status entry.
                JSONObject invoiceAddress = hydrateRelation(mpOrder, "id_address_invoice", "address");

                order_head.setBuyer_name(MpUtils.getStringIfSet(invoiceAddress, "lastname") + " " + MpUtils.getStringIfSet(invoiceAddress, "firstname"));
                order_head.setBuyer_address1(MpUtils.getStringIfSet(invoiceAddress, "address1"));
                order_head.setBuyer_address2(MpUtils.getStringIfSet(invoiceAddress, "address2"));
                order_head.setBuyer_zip(MpUtils.getStringIfSet(invoiceAddress, "postcode"));
                order_head.setBuyer_city(MpUtils.getStringIfSet(invoiceAddress, "city"));
                order_head.setBuyer_phone(MpUtils.getStringIfSet(invoiceAddress, "phone"));
                order_head.setBuyer_mobile(MpUtils.getStringIfSet(invoiceAddress, "phone_mobile"));

                try {
                    JSONObject country = hydrateRelation(invoiceAddress, "id_country");
                    order_head.setBuyer_country(MpUtils.getStringIfSet(country, "iso_code"));
                } catch (MarketplaceException me) {
                    appendStatusMessage.accept("error loading country for address_invoice from order. Check api authorization on Prestashop site", me);
                }

                try {
                    JSONObject state = hydrateRelation(invoiceAddress, "id_state");
                    order_head.setBuyer_province(MpUtils.getStringIfSet(state, "iso_code"));
                } catch (MarketplaceException me) {
                    appendStatusMessage.accept("error loading state for address_invoice from order. Check api authorization on Prestashop site", me);
                }

                try {
                    // falls back to the currency of the order when the address has none
                    JSONObject currency = hydrateRelation(invoiceAddress, "id_currency");
                    // An empty currency object from the address makes the order's own currency the
                    // one used.
                    if (currency.length() == 0) {
                        currency = hydrateRelation(mpOrder, "id_currency");
                    }
                    order_head.setCurrency(MpUtils.getStringIfSet(currency, "iso_code"));
                } catch (MarketplaceException me) {
                    appendStatusMessage.accept("error loading currency for address_invoice from order. Check api authorization on Prestashop site", me);
                }
            } catch (MarketplaceException me) {
                appendStatusMessage.accept("error loading address_invoice from order. Check api authorization on Prestashop site", me);
            }

            try {
                // The delivery address fills the _dd fields in the same way, with its own nested
                // country and state lookups.
                JSONObject shippingAddress = hydrateRelation(mpOrder, "id_address_delivery", "address");
                order_head.setBuyer_name_dd(MpUtils.getStringIfSet(shippingAddress, "lastname") + " " + MpUtils.getStringIfSet(shippingAddress, "firstname"));
                order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(shippingAddress, "address1"));
                order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shippingAddress, "address2"));
                order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(shippingAddress, "postcode"));
                order_head.setBuyer_city_dd(MpUtils.getStringIfSet(shippingAddress, "city"));
                order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(shippingAddress, "phone"));
                order_head.setBuyer_mobile_dd(MpUtils.getStringIfSet(shippingAddress, "phone_mobile"));

                try {
                    JSONObject country = hydrateRelation(shippingAddress, "id_country");
                    order_head.setBuyer_country_dd(MpUtils.getStringIfSet(country, "iso_code"));
                } catch (MarketplaceException me) {
                    appendStatusMessage.accept("error loading country for address_delivery from order. Check api authorization on Prestashop site", me);
                }

                try {
                    JSONObject state = hydrateRelation(shippingAddress, "id_state");
                    order_head.setBuyer_province_dd(MpUtils.getStringIfSet(state, "iso_code"));
                } catch (MarketplaceException me) {
                    appendStatusMessage.accept("error loading state for address_delivery from order. Check api authorization on Prestashop site", me);
                }
            } catch (MarketplaceException me) {
                appendStatusMessage.accept("error loading address_delivery from order. Check api authorization on Prestashop site", me);
            }

            /**
             * Other
             */
            order_head.setBilled(MpUtils.getDateIfSet(mpOrder, "invoice_date") != null ? 1 : 0);
            // Billed, just above, depends only on whether invoice_date reads as a date; the plain
            // fields that follow come straight from the order, with totals taken tax included.
            order_head.setCode(MpUtils.getStringIfSet(mpOrder, "reference"));
            order_head.setPrice(MpUtils.getDoubleIfSet(mpOrder, "total_paid_tax_incl"));
            order_head.setShipping_price(MpUtils.getDoubleIfSet(mpOrder, "total_shipping_tax_incl"));
            order_head.setPrice_discount_markup(MpUtils.getDoubleIfSet(mpOrder, "total_discounts_tax_incl"));
            order_head.setTracking(MpUtils.getStringIfSet(mpOrder, "shipping_number"));
            order_head.setDate_shipping(MpUtils.getDateIfSet(mpOrder, "delivery_date"));
            order_head.setPayment_code(MpUtils.getStringIfSet(mpOrder, "payment"));
            // code_number is the numeric order id, which setOrdersStatus later sends as id_order.
            order_head.setCode_number(MpUtils.getLongIfSet(mpOrder, "id"));
            order_head.setDate_order(MpUtils.getDateIfSet(mpOrder, "date_add"));

            // Shipping code
            try {
                // The carrier's name becomes the courier code, and its shipping_method becomes the
                // shipping code.
                JSONObject courier = hydrateRelation(mpOrder, "id_carrier");
                order_head.setCourier_code(MpUtils.getStringIfSet(courier, "name"));
                order_head.setShipping_code(MpUtils.getStringIfSet(courier, "shipping_method"));
            } catch (MarketplaceException me) {
                appendStatusMessage.accept("error loading courier from order. Check api authorization on Prestashop site", me);
            }
            //  Buyer Checkout Message

            try {
                // The checkout message costs extra requests of its own; a failure there only adds
                // a status entry.
                order_head.setBuyer_checkout_message(getOrderCheckoutMessage(mpOrder));
            } catch (MarketplaceException me) {
                appendStatusMessage.accept("error loading buyer_checkout_message. Check api authorization on Prestashop site", me);
            }

            // State ids 6, 7 and 8 are read as cancelled from the id alone, which skips both the
            // state lookup and the payment date.
            String statusId = getRelationId(mpOrder, "current_state");
            if (statusId.equals("6") || statusId.equals("7") || statusId.equals("8")) {
                order_head.setStatus("cancelled");
            } else {
                try {
                    // For any other id the state flags decide: deleted wins over shipped or
                    // delivery, and those win over logable. For example, paid=1, shipped=0,
                    // delivery=0 and logable=1 give a payment date and the status accepted, while
                    // all flags at 0 give standby.
                    JSONObject status = hydrateRelation(mpOrder, "current_state", "order_state");
                    // the status is derived from the flags of the order state
                    if (MpUtils.getStringIfSet(status, "paid").equals("1")) {
                        // The payment date is filled whenever the state is paid, even if the
                        // status then comes out as cancelled.
                        order_head.setDate_payment(getOrderPaymentDate(mpOrder));
                    }
                    if (MpUtils.getStringIfSet(status, "deleted").equals("1")) {
                        order_head.setStatus("cancelled");
                    } else if (MpUtils.getStringIfSet(status, "shipped").equals("1") || MpUtils.getStringIfSet(status, "delivery").equals("1")) {
                        order_head.setStatus("sent");
                    } else {
                        if (MpUtils.getStringIfSet(status, "logable").equals("1")) {
                            order_head.setStatus("accepted");
                        } else {
                            order_head.setStatus("standby");
                        }
                    }
                } catch (MarketplaceException me) {
                    // A state that cannot be loaded still yields an order, parked as standby, with
                    // the reason in the status message.
                    order_head.setStatus("standby");
                    appendStatusMessage.accept("error loading current_state from order. We set STANDBY for now. Check api authorization on Prestashop site", me);
                }
            }

            /**
             * Load order row
             */
            setOrderRows(mpOrder, orderBundle);

            // The payload is saved only after the rows are built; if an earlier step throws past
            // the inner catches, nothing is saved, and the outer catch records the error instead.
            saveOrderHeadPayloadResponse(orderBundle.getOrder_head(), mpOrder.toString());
        } catch (MarketplaceException me) {
            // An error that escapes the inner handlers still returns the partly filled bundle with
            // the error appended, so one bad order does not stop getOrders.
            appendStatusMessage.accept("getOrderBundle() error", me);
        } catch (Exception ex) {
            appendStatusMessage.accept("getOrderBundle() error", ex);
        }
        return orderBundle;
    }

    /**
     * Both overloads delegate to the rest client; the three-argument form is the one used where
     * the key is not id_ followed by the resource name, as with id_address_invoice, current_state
     * and id_category_default.
     */
    private JSONObject hydrateRelation(JSONObject mpOrder, String relationKey) {
        return getRestClient().hydrateRelation(mpOrder, relationKey);
    }

    private JSONObject hydrateRelation(JSONObject mpOrder, String relationKey, String fkName) {
        return getRestClient().hydrateRelation(mpOrder, relationKey, fkName);

    }

    /**
     * Builds one Order_row per entry of associations.order_rows and enriches it from the product
     * resource. A product failure is written to the head's driver info as ORDER_DOWNLOAD_ERROR,
     * and the row is still added with the fields read from the order. Missing associations throw
     * here and end in getOrderBundle's outer catch.
     */
    private void setOrderRows(JSONObject mpOrder, OrderBundle orderBundle) {
        orderBundle.order_rows = new ArrayList<>();

        // No fee is read from the order, so a head whose rows load ends with a marketplace fee of
        // 0.0.
        Double marketplace_fee = 0.0;

        JSONArray mpOrderRows = MpUtils.getJSONArray(mpOrder.getJSONObject("associations").getJSONObject("order_rows"), "order_row");
        for (int i = 0; i < mpOrderRows.length(); i++) {
            JSONObject mpOrderRow = mpOrderRows.getJSONObject(i);
            Order_row order_row = new Order_row();
            order_row.setTransaction_id(MpUtils.getStringIfSet(mpOrderRow, "id"));

            String product_id = MpUtils.getStringIfSet(mpOrderRow, "product_id");
            // product_id can arrive as a JSON object string whose content field holds the id; in
            // that case the content is kept as the plain id.
            if (product_id.startsWith("{")) {
                JSONObject product_resource = new JSONObject(product_id);
                product_id = MpUtils.getStringIfSet(product_resource, "content");
            }

            order_row.setProduct_id(product_id);
            order_row.setQuantity(MpUtils.getIntIfSet(mpOrderRow, "product_quantity"));
            order_row.setTitle(MpUtils.getStringIfSet(mpOrderRow, "product_name"));
            order_row.setSku(MpUtils.getStringIfSet(mpOrderRow, "product_reference"));

            order_row.setEan(MpUtils.getStringIfSet(mpOrderRow, "product_ean13"));
            // The EAN falls back to the UPC only when product_ean13 is empty.
            if (order_row.getEan().isEmpty()) {
                order_row.setEan(MpUtils.getStringIfSet(mpOrderRow, "product_upc"));
            }

            order_row.setPrice(MpUtils.getDoubleIfSet(mpOrderRow, "unit_price_tax_incl"));
            // The total is the unit price with tax times the quantity, for example 12.5 × 3 =
            // 37.5.
            order_row.setPrice_total(order_row.getPrice() * order_row.getQuantity());

            try {
                JSONObject mpProduct = getRestClient().rest("products/" + order_row.getProduct_id()).getJSONObject("product");
                order_row.setBrand(MpUtils.getStringIfSet(mpProduct, "manufacturer_name"));
                order_row.setWeight(MpUtils.getDoubleIfSet(mpProduct, "weight"));
                order_row.setPrice_cost(MpUtils.getDoubleIfSet(mpProduct, "wholesale_price"));
                // The image URL stored is the href of the id_default_image relation.
                order_row.setImage_url(MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpProduct, "id_default_image"), "href"));
                JSONObject category = hydrateRelation(mpProduct, "id_category_default", "category");
                order_row.setCategory_id(MpUtils.getStringIfSet(category, "id"));
                // The category name is read through getTranslation on the rest client, and a
                // failure there counts as a product failure for this row.
                order_row.setCategory_name(getTranslation(category, "name"));
            } catch (Exception ex) {
                OrderHeadDriverInfo driver_info = getOrderHeadDriverInfo(orderBundle.getOrder_head());
                if (ex instanceof MarketplaceException) {
                    driver_info.setSubProperty(OrderHeadDriverInfo.Property.ORDER_DOWNLOAD_ERROR, ((MarketplaceException) ex).getOriginalMessage());
                } else {
                    driver_info.setSubProperty(OrderHeadDriverInfo.Property.ORDER_DOWNLOAD_ERROR, ex.getMessage());
                }

            }

            orderBundle.order_rows.add(order_row);
        }

        orderBundle.getOrder_head().setMarketplace_fee(marketplace_fee);

    }

    /**
     * Examines the event log of the order, sorted by id ascending,
     * looking for the first paid status event.
     * If no paid status is found the date payment is the order date.
     */
    private Date getOrderPaymentDate(JSONObject mpOrder) {
        // Starts from the order's date_add, which stays the result when the history list is
        // missing, is not a JSON object, or has no paid state.
        Date ret = MpUtils.getDateIfSet(mpOrder, "date_add");

        JSONObject params = new JSONObject();
        params.put("filter[id_order]", mpOrder.get("id").toString());
        params.put("sort", "[id_ASC]");
        JSONObject response = getRestClient().rest("order_histories", params);
        if (!response.has("order_histories")) return ret;

        Object _order_histories = response.get("order_histories");
        // Only an object-shaped order_histories is walked; any other shape returns the creation
        // date.
        if (_order_histories instanceof JSONObject) {
            JSONObject order_histories = (JSONObject) _order_histories;
            JSONArray mpList = MpUtils.getJSONArray(order_histories, "order_history");
            for (int i = 0; i < mpList.length(); i++) {
                // Each history entry is fetched and its state is loaded, two requests per entry
                // until the first paid one; since ids are sorted ascending, that is the earliest
                // recorded payment.
                JSONObject event = getRestClient().rest("order_histories/" + mpList.getJSONObject(i).get("id").toString()).getJSONObject("order_history");
                JSONObject status = hydrateRelation(event, "id_order_state");
                if (MpUtils.getStringIfSet(status, "paid").equals("1")) {
                    ret = MpUtils.getDateIfSet(event, "date_add");
                    break;
                }
            }
        }
        return ret;
    }


    /**
     * Records a state change for each order by posting a new order_history with the given state id
     * and the order's numeric id. The first failure stops the loop, so the later orders keep their
     * state. The error is logged and rethrown as an MP_SYS_ERROR MarketplaceException. On success
     * the same bundle is returned.
     */
    protected OrdersBundle setOrdersStatus(OrdersBundle ordersBundle, String status) {
        OrdersBundle ret = ordersBundle;
        try {
            for (OrderBundle orderBundle : ordersBundle.orderBundles) {
                try {
                    JSONObject payload = new JSONObject();
                    JSONObject payloadContainer = new JSONObject();
                    payloadContainer.put("order_history", payload);
                    payload.put("id_order_state", status);
                    payload.put("id_order", orderBundle.order_head.getCode_number());

                    getRestClient().rest("order_histories", null, payloadContainer);
                } catch (RestException re) {
                    getDriverLogger().get().info("error during setOrdersStatus for {} to status {}: {}"
                            , orderBundle.order_head.getCode_number(), status, re.getHttpError().printAsHttpErrorMessage(), re);
                    throw re;
                }
            }
        } catch (Exception ex) {
            getDriverLogger().get().error("exception on setOrdersStatus", ex);
            throw new MarketplaceException("MP_SYS_ERROR", getClass().getSimpleName() + ".setOrdersStatus", ex);
        }
        return ret;
    }

    /**
     * Takes the buyer's checkout note as the first message of the first customer thread opened on
     * this order within 10 seconds of its creation; for example, an order added at 10:00:00
     * matches threads added up to 10:00:10. If any step finds nothing, an empty string is
     * returned.
     */
    private String getOrderCheckoutMessage(JSONObject mpOrder) {
        String ret = "";
        JSONObject params = new JSONObject();
        params.put("filter[id_order]", mpOrder.get("id").toString());
        Date fromDate = MpUtils.getDateIfSet(mpOrder, "date_add");
        // Because the window is fixed at 10000 ms after date_add, a thread opened later on the
        // same order is not read as the checkout message.
        Date toDate = new Date(fromDate.getTime() + 10000);
        params.put("filter[date_add]", "[" + MpUtils.datetime2mysql(fromDate) + "," + MpUtils.datetime2mysql(toDate) + "]");
        params.put("date", 1);
        params.put("sort", "[id_ASC]");
        params.put("limit", "1");
        JSONObject response = getRestClient().rest("customer_threads", params);

        JSONArray mpList = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "customer_threads"), "customer_thread");
        if (mpList.length() > 0) {
            JSONObject thread = getRestClient().rest("customer_threads/" + mpList.getJSONObject(0).get("id").toString()).getJSONObject("customer_thread");
            JSONArray messages = MpUtils.getJSONArray(thread.getJSONObject("associations").getJSONObject("customer_messages"), "customer_message");
            if (messages.length() > 0) {
                String messageId = MpUtils.getStringIfSet(messages.getJSONObject(0), "id");
                // An empty message id skips the fetch, leaving the result empty.
                if (messageId.isEmpty() == false) {
                    JSONObject message = getRestClient().rest("customer_messages/" + messageId).getJSONObject("customer_message");
                    ret = MpUtils.getStringIfSet(message, "message");
                }
            }
        }
        return ret;
    }

    /**
     * Downloads the product catalog as listing bundles. In async mode the first call, made with
     * empty session data, lists every product, splits them into pages handled by a fixed pool, and
     * returns an empty result marked as partial. Each later call returns the pages finished since
     * the previous one and clears the session data once the pool has terminated. In sync mode the
     * method runs that same protocol itself.
     */
    protected ListingsBundle unifiedGetListings(SystemBundle systemBundle, Boolean extended) {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        if (asyncMode) {
            if (systemBundle.getAsyncSessionData().isEmpty()) {
                logger.info("first call of preparation of threads");
                JSONObject params = new JSONObject();
                params.put("sort", "[id_ASC]");
                JSONObject response = getRestClient().rest("products", params);
                JSONArray mpProducts = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "products"), "product");

                Integer totProduct = mpProducts.length();
                logger.info("found {} products", totProduct);
                // With no products no pool is started and the session data stays empty, so a sync
                // caller stops after this single pass.
                if (totProduct == 0) {
                    return ret;
                }

                // Declare a blocking queue to receive the results
                resultQueue = new LinkedBlockingQueue<>();
                // you need also to manage the exception from the threads
                exceptionQueue = new LinkedBlockingQueue<>();
                // These fields outlive this call, because the later polling calls read the same
                // queues, pool and monitoring.
                monitoring = new PrestashopMonitoring();

                // to parallelize I create multiple runnable and I add this in a list
                List<Runnable> runnableList = new ArrayList<>();
                // Pages hold 20 products each; for example, 45 products give three tasks of 20, 20
                // and 5, run at most maxThread at a time.
                int runnableProductSize = 20;
                // here you define how many product to manage
                logger.info("for each runanble {} product will be loaded", runnableProductSize);
                // One loader is shared by all page tasks and kept in a field, so that after the
                // pool ends its count of products whose variations share a SKU can be reported.
                prestashopListingLoader = new PrestashopListingLoader(getRestClient(), credentialBundle,
                        communicationTimeout, monitoring, getDriverLogger());
                for (final List<Object> partition : Lists.partition(mpProducts.toList(), runnableProductSize)) {

                    JSONArray productHrefs = new JSONArray();
                    JSONArray productIds = new JSONArray();
                    // Each entry of the product list, converted by toList into a map, supplies the
                    // href and the id that the page task will load.
                    partition.stream().map(it -> (Map<String, String>) it).forEach(o -> {
                        productHrefs.put(o.get("href").toString());
                        productIds.put(o.get("id").toString());
                    });

                    JSONObject data = new JSONObject();
                    data.put("productHrefs", productHrefs);
                    data.put("productIds", productIds);
                    // The extended flag travels with every page, so each task decides for itself
                    // whether to load combinations.
                    data.put("extended", extended);

                    Runnable runnable = getListingsPageThreadDefine(data, resultQueue, exceptionQueue, prestashopListingLoader);
                    runnableList.add(runnable);
                }

                logger.info("created {} runanbles", runnableList.size());

                // Each runnable handles a page.
                fixedThreadPool = Executors.newFixedThreadPool(maxThread);
                logger.info("created executor with {} threads", maxThread);

                // add the threads to the executor
                runnableList.stream().forEach(fixedThreadPool::execute);

                // all the runnables are queued, no more can be added to the pool
                fixedThreadPool.shutdown();


                // flag to make it asynchronous
                systemBundle.setAsyncSessionData("isThreadRunning");
                // Partial results tell the caller to come back; the result returned now is still
                // empty.
                systemBundle.setSupportsPartialResults(true);
                return ret;
            } else {
                // Termination is checked before draining, so once it is seen every result is
                // already queued, this call's drain returns the last of them, and the cleared
                // session data ends the polling.
                if (fixedThreadPool.isTerminated()) {
                    systemBundle.setAsyncSessionData("");
                    logger.info(monitoring.toString());
                    if (getDriverLogger().isPresent() && prestashopListingLoader != null) {
                        int numProductWithVariationsWithSameSku = prestashopListingLoader.getNumProductWithVariationsWithSameSku();
                        if (numProductWithVariationsWithSameSku > 0) {
                            getDriverLogger().get().error("Prestashop: found {} product with multiple variation with same sku", numProductWithVariationsWithSameSku);
                        }
                    }
                }
                // peek leaves the exception in the queue, so a later poll would find it again.
                Exception exception = exceptionQueue.peek();
                if (exception!=null) {
                    if (getDriverLogger().isPresent()) {
                        getDriverLogger().get().error("intercepted an exception. Shutdown the fixedThreadPool", exception);
                    }
                    // shutdownNow interrupts the running pages; the wait of up to 10 seconds only
                    // decides which log line is written before the exception is thrown.
                    fixedThreadPool.shutdownNow();
                    try {
                        if (fixedThreadPool.awaitTermination(10L, TimeUnit.SECONDS)) {
                            getDriverLogger().get().error("all Prestashop threads are terminated");
                        }
                        else {
                            getDriverLogger().get().error("after 10 seconds not all Prestashop threads are terminated");
                        }
                    }
                    catch (InterruptedException ie) {
                        getDriverLogger().get().error("got InterruptedException while await termination on exception", ie);
                    }
                    throw new RuntimeException("exception caught on a threadpool", exception);
                }
                // drain the results collected so far
                List<PrestashopListingLoader.Result<List<ListingBundle>>> result = new ArrayList<>();
                // drainTo takes only what is queued at this moment, without waiting for pages
                // still running.
                resultQueue.drainTo(result);
                for (PrestashopListingLoader.Result<List<ListingBundle>> r : result) {
                    // A page that reported messages fails the whole call with its messages joined
                    // by |, and the listings already gathered in this call are lost with it.
                    if (r.getMessages().size() > 0) {
                        logger.error("error from catalog download: {}", r.getMessages());
                        throw new RuntimeException(r.getMessages().stream().collect(Collectors.joining("|")));
                    }
                    ret.getListingBundles().addAll(r.getResult());
                }
                if (ret.getListingBundles().size() > 0) {
                    logger.info("drained {} result from threads", ret.getListingBundles().size());
                }
            }
        } else {
            // Sync mode drives the async protocol on a private SystemBundle: asyncMode is switched
            // on before the recursive calls, and each pass adds what it drained, one second apart,
            // until the session data comes back empty.
            SystemBundle _systemBundle = new SystemBundle();
            asyncMode = true;
            do {
                ret.getListingBundles().addAll(unifiedGetListings(_systemBundle, extended).getListingBundles());
                // I wait one second
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException ie) {
                    throw new RuntimeException("interrupted while waiting for listings", ie);
                }
            } while (!_systemBundle.getAsyncSessionData().isEmpty());
        }
        // Both statistics lines run after every pass, partial or final.
        logger.info("prestashop monitoring stats: {}", monitoring);
        logger.info("prestashop rest cache stats: {}", getRestClient().getRequestCacheStats());
        return ret;
    }

    /**
     * State of the running catalog download, created by the first async call and read by the
     * polling calls; a new download overwrites all of it.
     */
    private ExecutorService fixedThreadPool;
    private PrestashopMonitoring monitoring;
    private PrestashopListingLoader prestashopListingLoader;
    private BlockingQueue<PrestashopListingLoader.Result<List<ListingBundle>>> resultQueue;
    private BlockingQueue<Exception> exceptionQueue;


    protected ConcurrentHashMap<Long, List<String>> threadsMessages = new ConcurrentHashMap<>();

    /**
     * Each page runnable receives the shared loader, both queues and its own page data.
     */
    private Runnable getListingsPageThreadDefine
            (JSONObject data, BlockingQueue<PrestashopListingLoader.Result<List<ListingBundle>>> resultQueue, BlockingQueue<Exception> exceptionQueue
                    , PrestashopListingLoader prestashopListingLoader) {
        return new PrestashopDriverListingPage(prestashopListingLoader, resultQueue, exceptionQueue, data);
    }

    /**
     * Translation and language helpers delegate to the memoized rest client and create it on first
     * use.
     */
    protected String getTranslation(JSONObject obj, String key) throws MarketplaceException {
        return getRestClient().getTranslation(obj, key);
    }

    protected JSONObject getTranslationPostObject(String string) {
        return getRestClient().getTranslationPostObject(string);
    }

    public String getLanguageId() {
        return getRestClient().getLanguageId();
    }

    public String getPsLocaleCountryConfig() {
        return getRestClient().getPsLocaleCountryConfig();
    }

    /**
     * Removes from the given bundle, in place, the listings it rejects up front and returns them
     * in a new bundle, each marked done with an error message. The only rule is an SKU longer than
     * 64 characters on an insert: a 70-character SKU is removed on insert but kept on update.
     */
    protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle) {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while (iter.hasNext()) {
            ListingBundle listingBundle = iter.next();
            Listing listing = listingBundle.getListing();

            String errorMessage = "";
            if (listing.getAction().equals("insert") && listing.getSku().length() > 64) {
                errorMessage += "listing sku " + listing.getSku() + " is too long (max 64 characters)";
            }

            if (!errorMessage.isEmpty()) {
                listing.setMessage_class("error");
                listing.setMessage_content(errorMessage);
                listing.setStatus("done");
                ret.getListingBundles().add(listingBundle);
                // Removing through the iterator lets the loop drop entries from the very list it
                // walks, which therefore has to allow removal.
                iter.remove();
            }
        }
        return ret;
    }

    /**
     * Loads a single product outside the async download, with its own loader and a fresh
     * monitoring, so it shares only the rest client with a running job.
     */
    public ListingBundle getListingBundle(String productHref, boolean extended) {
        PrestashopListingLoader pll = new PrestashopListingLoader(getRestClient(), this.credentialBundle,
                this.communicationTimeout, new PrestashopMonitoring(), getDriverLogger());
        return pll.getListingBundle(productHref, extended);
    }

    /**
     * builds the listing url to visualize it
     */
    public static String buildListingUrl(Listing listing, Credential credential) {
        // merchant_id serves as the shop's base address; for example, listing id 42 gives the
        // merchant_id followed by /?id_product=42&controller=product.
        return credential.getMerchant_id() + "/?id_product=" + listing.getListing_id() + "&controller=product";
    }
}

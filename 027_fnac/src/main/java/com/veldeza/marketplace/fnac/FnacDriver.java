/*
 * Connects the shared MarketplaceDriver contract to a seller marketplace's XML web API. Every
 * remote call goes through rest(), which authenticates on demand, wraps the payload in a root
 * element named after the endpoint, posts it and turns the XML reply into JSON. Order reads map
 * each remote order into an Order_head with Order_row lines. Order updates post one action per
 * order and store any failure in the head's status message. Listing writes run in two asynchronous
 * phases that share the SystemBundle's async session data: a submit that stores a batch id, then
 * polls of that batch's report.
 */
package com.veldeza.marketplace.fnac;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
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
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrderBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.getFeedback.GetFeedback_order_head;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the resolved API base address and partner identity for one CredentialBundle. The auth
 * token is kept on the shared credential, and rest() clears and refills it there.
 */
public class FnacDriver extends MarketplaceDriver {

    private static final Logger logger = LoggerFactory.getLogger(FnacDriver.class);

    /**
     * Groups an API base address with a default partner id and key. The constructor uses the id
     * and key only when the credential leaves its own api key or secret empty.
     */
    public record FnacDriverProperty(String apiServer, String parnerId, String partnerKey){};

    /**
     * Production endpoint and default identity, used for every credential context other than
     * sandbox.
     */
    private static final FnacDriverProperty defaultFnacProperty =
            new FnacDriverProperty ("https://vendeur.fnac.com/api.php/",
                                  "FNAC_PARTNER_ID_PLACEHOLDER",
                                  "FNAC_PARTNER_KEY_PLACEHOLDER");
    /**
     * Test endpoint and identity, chosen only when the credential context equals sandbox exactly;
     * the comparison is case-sensitive.
     */
    private static final FnacDriverProperty fnacSandboxProperty =
            new FnacDriverProperty ("https://marketplace.ws.fd-recette.net/api.php/",
                                    "FNAC_SANDBOX_PARTNER_ID_PLACEHOLDER",
                                    "FNAC_SANDBOX_PARTNER_KEY_PLACEHOLDER");


    /**
     * Base URL; rest() appends the endpoint name directly, so the value must end with a slash, as
     * both defaults do.
     */
    private final String apiServer;
    /**
     * Sent as partner_id both in the auth payload and as an attribute on every authenticated root
     * element.
     */
    private final String partnerId;
    /**
     * Used only in the auth payload, as the key element.
     */
    private final String partnerKey;

    /**
     * Picks the property set from the credential context and is protected so a subclass can supply
     * other endpoints. It calls equals on the context, so the credential must carry a non-null
     * context.
     */
    protected  FnacDriverProperty getFnacDriverProperty (Credential credential) {
        if (credential.getContext().equals("sandbox"))
            return fnacSandboxProperty;
        else
            return defaultFnacProperty;
    }

    /**
     * Resolves the endpoint and identity once per driver, and per-credential values take
     * precedence over the defaults. For example, a credential with an api key but an empty secret
     * pairs its own partner id with the default key.
     */
    public FnacDriver(CredentialBundle credentialBundle) {
        super(credentialBundle);
        FnacDriverProperty fnacProperty = getFnacDriverProperty(credentialBundle.getCredential());
        apiServer = fnacProperty.apiServer;
        if (! Strings.isNullOrEmpty(credentialBundle.credential.getApi_key()))
            partnerId = credentialBundle.credential.getApi_key();
        else
            partnerId = fnacProperty.parnerId();
        if (! Strings.isNullOrEmpty(credentialBundle.credential.getApi_key_secret()))
            partnerKey =  credentialBundle.credential.getApi_key_secret();
        else
            partnerKey = fnacProperty.partnerKey;
        // the token is reset, so a new one is requested on the first call
        credentialBundle.credential.setToken("");
    }

    // CAPABILITIES  ---------------------------------------------------------------------
    public static Boolean isPreSaleSupported() {
        // These static capability flags all return a constant true, so callers see this driver as
        // supporting pre-sale, inventory download, feedbacks, messages and relevance.
        return true;
    }

    public static Boolean isInventoryDownloadSupported() {
        return true;
    }

    public static Boolean isGetFeedbacksSupported() throws Exception
    {
        return true;
    }

    public static Boolean isGetMessagesSupported() throws Exception
    {
        return true;
    }

    public static Boolean isRelevanceSupported() throws Exception
    {
        return true;
    }

    // SETTING  ---------------------------------------------------------------------
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {

        // Mutates and returns the same entity. The constraint map built below replaces the
        // entity's field constraints, so an entity type not matched by any branch ends up with an
        // empty map.
        ParsedEntity ret = parsedEntity;

        Map<String, FieldSettingConstraint> fc = new HashMap<>();

        // Types are tested in instanceof order and the first match decides the keys. The casts
        // keep numeric defaults as Double, while delivery_days and return_days pass an Integer 0.
        if (parsedEntity instanceof MarkupSetting) {
            fc.put("accept_offer", new FieldSettingConstraint(false,  false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(false,  false, (double) 0, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(false,  false, (double) 0, true));
            fc.put("round_digit", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true,  false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(true,  false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("paypal_perc", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("include_marketplace_fee", new FieldSettingConstraint(true,  false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true,  false, false, true));
            fc.put("include_vat_price", new FieldSettingConstraint(true,  false, true, true));
            fc.put("use_lowest_price", new FieldSettingConstraint(false,  false, false, true));
            fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false,  false, false, true));
            fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false,  false, (double) 0, true));
            fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false,  false, (double) 0, true));
            fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false,  false, (double) 0, true));
            fc.put("lowest_price_step_perc", new FieldSettingConstraint(false,  false, (double) 0, true));
            fc.put("markup_fixed", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("markup_perc", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("vat_perc", new FieldSettingConstraint(true,  false, (double) 0, true));
        } else if (parsedEntity instanceof PaymentSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false,  false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false,  false, new ArrayList<String>(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(false,  false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false,  false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false,  false, "", true));
        } else if (parsedEntity instanceof QuantitySetting) {
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false,  false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true,  false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("quantity_max", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true,  false, (double) 0, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true,  false, (double) 0, true));
        } else if (parsedEntity instanceof ShippingSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false,  false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false,  false, "", true));

            // Shipping settings also carry per-method details. The detail constraints go on one
            // fresh ShippingSettingDetail, and setDetails replaces any details the entity had with
            // this one-element list.
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
            fcDetails.put("is_enabled", new FieldSettingConstraint(true,  false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(false,  false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(false,  true, true, true));
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true,  false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(true,  false, false, true));
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true,  false, false, true));
            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false,  false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false,  false, false, true));
            fcDetails.put("include_vat", new FieldSettingConstraint(true,  false, false, true));
            fcDetails.put("shipping_fee", new FieldSettingConstraint(true,  false, (double) 0, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false,  false, (double) 0, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(true,  false, (double) 0, true));
            fcDetails.put("cod_cost", new FieldSettingConstraint(false,  false, (double) 0, true));
            fcDetails.put("shipping_code", new FieldSettingConstraint(true,  false, "", true));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false,  false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false,  false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(true,  false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(false,  false, new ArrayList<String>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false,  false, new ArrayList<String>(), true));
            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);
            ((ShippingSetting)parsedEntity).setDetails(details);

        } else if (parsedEntity instanceof TemplateSetting) {
            fc.put("template", new FieldSettingConstraint(true,  false, "", true));
        } else if (parsedEntity instanceof TitleSetting) {
            fc.put("title_format", new FieldSettingConstraint(true,  false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true,  false, false, true));
        } else if (parsedEntity instanceof PolicySetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false,  false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false,  false, "", false));
            fc.put("return_days", new FieldSettingConstraint(false,  false, 0, false));
            fc.put("shipped_from_country", new FieldSettingConstraint(false,  false, "", false));
            fc.put("shipped_from_description", new FieldSettingConstraint(false,  false, "", false));
            fc.put("item_note", new FieldSettingConstraint(false,  false, "", true));
        }
        ret.setFieldConstraints(fc);
        return ret;
    }

    /**
     * Returns property names for the model class whose simple name matches; any other name yields
     * an empty list. Each call builds a new mutable list, so callers may change it without
     * affecting later calls.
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
        }
        else if (className.equals(Order_row.class.getSimpleName())) {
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
    
    
    // GENERAL ---------------------------------------------------------------------
    public List<Integer> getDeliveryDays() throws Exception
    {
        // Allowed handling-time choices are every day from 0 to 15, then 20 and 30. Arrays.asList
        // returns a fixed-size list backed by this array, so callers cannot add or remove entries.
        Integer[] deliveryDays = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 30 };
        return Arrays.asList(deliveryDays);
    }

    /**
     * Probes the credential by calling rest() with no endpoint. With an empty token this runs only
     * the auth step and returns null; with a token already present it makes no call at all. Any
     * failure is handed to setFailureException and the method reports false.
     */
    public Boolean checkCredential() {
        Boolean ret = false;
        try
        {
            rest();
            ret = true;
        }
        catch (Exception ex)
        {
            setFailureException(ex);
        }
        return ret;
    }

    // ORDERS ---------------------------------------------------------------------
    public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception
    {
        // orders updated in the last 7 days
        Calendar cal = Calendar.getInstance();
        // The upper bound is taken before the same calendar is moved back 7 days. For example,
        // called at noon on day 10, it asks for updates from noon on day 3 to noon on day 10.
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();
        return getOrders(systemBundle, from, to);

    }

    /**
     * Queries orders by update time; a null upper bound means now, while fromDate is passed to
     * date2iso as given. Each order element of an OK reply becomes an OrderBundle through
     * getOrderBundle. Any other status is reported through exception() with the whole response.
     */
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date _toDate) throws Exception
    {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        Date toDate = (_toDate == null) ? new Date() : _toDate;

        StringBuilder payload = new StringBuilder();
        // The payload is a date element typed UpdatedAt holding min and max children; rest() adds
        // the orders_query root element and the authentication attributes around it.
        payload.append(MpUtils.getOpenXmlParam("date", "type", "UpdatedAt"));
        payload.append(MpUtils.getXmlParam("min", MpUtils.date2iso(fromDate)));
        payload.append(MpUtils.getXmlParam("max", MpUtils.date2iso(toDate)));
        payload.append(MpUtils.getCloseXmlParam("date"));
        JSONObject response = rest("orders_query", null, payload.toString());
        if (MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK"))
        {
            JSONArray mpOrderList = MpUtils.getJSONArray(response, "order");
            for (int i = 0; i < mpOrderList.length(); i++)
            {
                JSONObject mpOrder = mpOrderList.getJSONObject(i);
                ret.orderBundles.add(getOrderBundle(mpOrder));
            }
        }
        else
        {
            exception("MP_SYS_ERROR", "getOrders", "Error while retrieving order:\n\n" + response.toString(4));
        }
        return ret;
    }

    /**
     * Fetches one order by its marketplace id through the same orders_query endpoint, filtered by
     * an orders_fnac_id list with one entry. Only the first order element of an OK reply is
     * mapped, and getJSONObject(0) throws JSONException if the reply holds no order.
     */
    public OrdersBundle getOrder(String orderId) throws Exception
    {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());

        StringBuilder payload = new StringBuilder();
        payload.append(MpUtils.getOpenXmlParam("orders_fnac_id"));
        payload.append(MpUtils.getXmlParam("order_fnac_id", orderId));
        payload.append(MpUtils.getCloseXmlParam("orders_fnac_id"));
        JSONObject response = rest("orders_query", null, payload.toString());
        if (MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK"))
        {
            JSONArray mpOrderList = MpUtils.getJSONArray(response, "order");
            JSONObject mpOrder = mpOrderList.getJSONObject(0);
            ret.orderBundles.add(getOrderBundle(mpOrder));
        }
        else
        {
            exception("MP_SYS_ERROR", "getOrders", "Error while retrieving order:\n\n" + response.toString(4));
        }
        return ret;
    }

    /**
     * Accepts orders one by one, using head action accept_all_orders with row action Accepted.
     * Failures are not thrown; setOrdersStatus leaves them in each head's status message, and the
     * same bundle is returned.
     */
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        for (OrderBundle orderBundle : ordersBundle.orderBundles)
        {
            setOrdersStatus(orderBundle, "accept_all_orders", "Accepted");
        }
        return ordersBundle;
    }

    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        // Do nothing
        return ordersBundle;
    }

    /**
     * Confirms shipment for each order, then makes a second pass over the same bundles, because by
     * then the first pass has stored any error in each head's status message.
     */
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        for (OrderBundle orderBundle : ordersBundle.orderBundles)
        {
            setOrdersStatus(orderBundle, "confirm_all_to_send", "Shipped");
        }

        // orders that failed with ERR_002 and have a tracking number are sent again as an update
        for (OrderBundle orderBundle : ordersBundle.orderBundles)
        {
            Order_head order_head = orderBundle.getOrder_head();
            // The match looks for the code attribute in its raw error-XML form, and the order also
            // needs a tracking number. The status message is cleared first so that a failed
            // update_all shows only its own error.
            if (order_head.getStatus_message().contains(" code=\"ERR_002\"") && ! order_head.getTracking().isEmpty())
            {
                order_head.setStatus_message("");
                setOrdersStatus(orderBundle, "update_all", "Updated");
            }
        }

        return ordersBundle;
    }

    /**
     * Cancellation uses the same head action as acceptance, accept_all_orders; only the row action
     * Refused makes it a refusal.
     */
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        for (OrderBundle orderBundle : ordersBundle.orderBundles)
        {
            setOrdersStatus(orderBundle, "accept_all_orders", "Refused");
        }
        return ordersBundle;
    }

    /**
     * Reads buyer comments order by order and stores them as pretty-printed JSON text in each
     * head's feedbacks field. A non-OK reply for one order is only logged, and the loop moves on.
     * Any exception stops the whole loop and goes to exception(), as MP_APP_ERROR for
     * MarketplaceException and MP_SYS_ERROR otherwise.
     */
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception
    {
        try
        {
            for (GetFeedbackOrderBundle orderBundle : ordersBundle.orderBundles)
            {
                GetFeedback_order_head order_head = orderBundle.getOrder_head();
                StringBuilder payload = new StringBuilder();
                // This query takes the order id as the only child of the root element, with no
                // wrapper element.
                payload.append(MpUtils.getXmlParam("order_fnac_id", order_head.getCode()));
                JSONObject response = rest("client_order_comments_query", null, payload.toString());
                if (MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK"))
                {
                    JSONArray client_order_comments = MpUtils.getJSONArray(response, "client_order_comment");
                    JSONArray srFeedbacks = new JSONArray();
                    JSONObject srFeedbacksContainer = new JSONObject();
                    for (Integer i=0; i< client_order_comments.length(); i++)
                    {
                        JSONObject client_order_comment = client_order_comments.getJSONObject(i);
                        JSONObject srFeedback = new JSONObject();
                        srFeedback.put("feedback_date", MpUtils.getDateIfSet(client_order_comment, "created_at"));
                        srFeedback.put("from_name", MpUtils.getStringIfSet(client_order_comment, "client_name"));
                        srFeedback.put("feedback", MpUtils.getStringIfSet(client_order_comment, "comment"));
                        // A comment counts as negative below rate 3: rate 2 gives negative true
                        // and rate 3 gives false. The raw rate and the four per-aspect values are
                        // kept as returned.
                        srFeedback.put("negative", MpUtils.getIntIfSet(client_order_comment, "rate") < 3);
                        srFeedback.put("rate", MpUtils.getIntIfSet(client_order_comment, "rate"));
                        srFeedback.put("is_received", MpUtils.getIntIfSet(client_order_comment, "is_received"));
                        srFeedback.put("is_fast", MpUtils.getIntIfSet(client_order_comment, "is_fast"));
                        srFeedback.put("is_well_packed", MpUtils.getIntIfSet(client_order_comment, "is_well_packed"));
                        srFeedback.put("is_good_shape", MpUtils.getIntIfSet(client_order_comment, "is_good_shape"));
                        srFeedback.put("reply", MpUtils.getStringIfSet(client_order_comment, "reply"));
                        srFeedbacks.put(srFeedback);
                    }
                    // Feedbacks are stored as an object holding an objects array, serialized with
                    // an indent of 4, so an OK reply with no comments stores an empty objects
                    // array.
                    srFeedbacksContainer.put("objects", srFeedbacks);
                    orderBundle.order_head.setFeedbacks(srFeedbacksContainer.toString(4));
                }
                else
                {
                    // Builds one line per error from severity, code and content, joined by
                    // newlines. When the reply has no error element, the log shows the whole
                    // response instead.
                    String message = "";
                    JSONArray errors = MpUtils.getJSONArray(response, "error");
                    for (Integer m = 0; m < errors.length(); m++)
                    {
                        JSONObject error = errors.getJSONObject(m);
                        message += ((m > 0) ? "\n" : "") +
                                    MpUtils.getStringIfSet(error, "severity") + " " +
                                    MpUtils.getStringIfSet(error, "code") + " " +
                                    MpUtils.getStringIfSet(error, "content");
                    }
                    logger.error("error reading feedback for order_head {}: {}", order_head.getId(), message.isEmpty() ? "unable to decode error:\n\n" + response.toString(4)  : message);

                }
            }
        }
        catch (MarketplaceException ex)
        {
            exception("MP_APP_ERROR", "getFeedbacks", ex.getOriginalMessage(), ex);
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "getFeedbacks", ex);
        }

        return ordersBundle;
    }

    // MESSAGES ---------------------------------------------------------------------
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date _toDate) throws Exception
    {
        // Keyed by message id, so a message and its answer, which share the id, collapse into one
        // entry and the answer put later wins. HashMap order means the returned list is not sorted
        // by date.
        HashMap<String, Shop_message> messagesById = new HashMap<>();
        Date toDate = (_toDate == null) ? new Date() : _toDate;

        StringBuilder payload = new StringBuilder();
        payload.append(MpUtils.getOpenXmlParam("date", "type", "UpdatedAt"));
        payload.append(MpUtils.getXmlParam("min", MpUtils.date2iso(fromDate)));
        payload.append(MpUtils.getXmlParam("max", MpUtils.date2iso(toDate)));
        payload.append(MpUtils.getCloseXmlParam("date"));
        JSONObject response = rest("messages_query", null, payload.toString());
        if (MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK"))
        {
            JSONArray mpMessages = MpUtils.getJSONArray(response, "message");
            for (int i = 0; i < mpMessages.length(); i++)
            {
                JSONObject mpMessage = mpMessages.getJSONObject(i);

                Shop_message srMessage = new Shop_message();
                // The state comparison ignores case: READ gives 1 and every other state gives 0.
                srMessage.setIs_read(MpUtils.getStringIfSet(mpMessage, "state").equalsIgnoreCase("READ") ? 1 : 0);
                srMessage.setMessage_id(MpUtils.getStringIfSet(mpMessage, "message_id"));
                srMessage.setSubject(MpUtils.getStringIfSet(mpMessage, "message_subject"));
                // The referer type decides the body. ORDER links the message to an order code.
                // OFFER puts the offer id line, the offer title and a blank line before the
                // description, e.g. "Offer ID 42". Any other type keeps the description alone.
                if (MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_referer"), "type").equalsIgnoreCase("ORDER"))
                {
                    srMessage.setOrder_code(MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_referer"), "content"));
                    srMessage.setMessage(MpUtils.getStringIfSet(mpMessage, "message_description"));
                }
                else if (MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_referer"), "type").equalsIgnoreCase("OFFER"))
                {
                    srMessage.setMessage("Offer ID " + MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_referer"), "content") + "\n" +
                                    MpUtils.getStringIfSet(mpMessage, "message_offer_title") + "\n\n" +
                                    MpUtils.getStringIfSet(mpMessage, "message_description"));
                }
                else
                {
                    srMessage.setMessage(MpUtils.getStringIfSet(mpMessage, "message_description"));
                }
                // The sender is shown as the from type and the from content joined by " - ".
                srMessage.setFrom_name(MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_from"), "type") + " - " +
                                       MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_from"), "content"));
                srMessage.setMessage_date(MpUtils.getDateIfSet(mpMessage, "updated_at"));
                // If there are message_files, we add them to the message:
                JSONArray message_files =  MpUtils.getJSONArray(mpMessage, "message_file");
                if (message_files.length() > 0)
                {
                    String message = srMessage.getMessage() + "\n\nAtteched file(s)";
                    for (int j = 0; j < message_files.length(); j++)
                    {
                        JSONObject message_file = message_files.getJSONObject(j);
                        message += MpUtils.getStringIfSet(message_file, "name") + " (" + MpUtils.getStringIfSet(message_file, "url") + ")";
                    }
                    srMessage.setMessage(message);
                }
                // Message info is always the text of an empty JSON object, "{}".
                srMessage.setMessage_info(new JSONObject().toString());
                messagesById.put(srMessage.getMessage_id(), srMessage);

                // If it has an answer, the answer is stored with the same message_id and replaces the
                // original message in the map; the original text is quoted in the answer
                if (!MpUtils.getStringIfSet(mpMessage, "answer").isEmpty())
                {
                    // The answer is addressed to the original sender, quotes the original body
                    // after a separator line and is dated by answer_at rather than updated_at.
                    srMessage.setIs_replied(1);
                    Shop_message srAnswer = new Shop_message();
                    srAnswer.setMessage_id(srMessage.getMessage_id());
                    srAnswer.setSubject("Re: " + srMessage.getSubject());
                    srAnswer.setOrder_code(srMessage.getOrder_code());
                    srAnswer.setMessage(MpUtils.getStringIfSet(mpMessage, "answer") +
                                        "\n\n------ in response to:\n\n" +
                                        srMessage.getMessage());
                    srAnswer.setTo_name(MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_from"), "type") + " - " +
                                        MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpMessage, "message_from"), "content"));
                    srAnswer.setMessage_date(MpUtils.getDateIfSet(mpMessage, "answer_at"));
                    srAnswer.setMessage_info(new JSONObject().toString());
                    messagesById.put(srAnswer.getMessage_id(), srAnswer);
                }
            }
        }
        else
        {
            exception("MP_SYS_ERROR", "getMessages", "Error while retrieving messages:\n\n" + response.toString(4));
        }
        return new ArrayList<>(messagesById.values());
    }

    // LISTINGS  ---------------------------------------------------------------------
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception
    {
        // The channel list is not used; all offers of the account are returned through the paged
        // extended read.
        return getExtendedListings(systemBundle);
    }

    /**
     * Holds the mapped offers of one page together with the page count that this page's reply
     * reports.
     */
    private record GetListingResult(List<ListingBundle> listings, int pages){

    }

    /**
     * Reads all offers, 1000 per page. Page 1 is fetched first to learn total_paging, then pages 2
     * to N run on a parallel stream, so their bundles are appended in no fixed order. The result
     * is marked as being for the channel only.
     */
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception
    {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        JSONObject params = new JSONObject();
        params.put("results_count", "1000");

        // AtomicInteger lets the lambda, which may run on several threads, read the page count for
        // its error message. It holds 1 until the first page reports the real value.
        AtomicInteger total_paging = new AtomicInteger(1);
        // Fetches and maps one page. The lambda throws MarketplaceException from inside a
        // Function, which only unchecked exceptions can do, so the exception leaves apply and the
        // parallel forEach and reaches the caller.
        Function<Integer, GetListingResult> pageToListingBundleFunction = page -> {
            JSONObject response;
            try {
                response = rest("offers_query", params, MpUtils.getXmlParam("paging", page.toString()));
            } catch (Exception e) {
                String message = "error during getPage "+ page + " of " + total_paging.get();
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", message, e);
            }

            if (MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK")) {
                List<ListingBundle> res = new ArrayList<>();
                JSONArray offers = MpUtils.getJSONArray(response, "offer");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    res.add(getListingBundle(offer));
                }
                // Every page reply carries total_paging, but only the value from page 1 is used to
                // plan the remaining pages.
                return new GetListingResult(res,MpUtils.getIntIfSet(response, "total_paging") );
            }
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getExtendedListings", "Error while retrieving offers:\n\n" + response.toString(4));
        };

        // First page
        GetListingResult firstPage = pageToListingBundleFunction.apply(1);
        ret.getListingBundles().addAll(firstPage.listings());
        total_paging.set(firstPage.pages());

        // With total_paging 3, IntStream.range(2, 4) covers pages 2 and 3; with a count of 1 or 0,
        // no further page is fetched.
        if (firstPage.pages() > 1) {
            IntStream.range(2, firstPage.pages()+1).parallel().forEach(page -> {
                GetListingResult result = pageToListingBundleFunction.apply(page);
                // ArrayList is not thread-safe, so parallel workers append under a lock. The
                // monitor is the class object, which also serializes appends across all driver
                // instances running this at the same time.
                synchronized (FnacDriver.class) {
                    ret.getListingBundles().addAll(result.listings());
                }
            });
        }
        return ret;
    }

    /**
     * Listing writes are asynchronous only, so calls are refused outside the inherited async mode
     * or without a SystemBundle. Empty async session data starts a new batch through
     * submitListings; otherwise the stored batch id is polled through readSubmitListingsReport.
     * IOExceptions from either phase are wrapped in MarketplaceException.
     */
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {
        if (!asyncMode || systemBundle == null) {
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".setListingsActions", "Synchronous call not supported");
        }
        if (systemBundle.getAsyncSessionData().isEmpty()) {
            try {
                return submitListings(systemBundle, listingsBundle);
            } catch(IOException ioe) {
                throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".setListingsActions", "Error during submitListings", ioe);
            }
        }
        try {

            return readSubmitListingsReport(systemBundle, listingsBundle);

        } catch(IOException ioe) {
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".setListingsActions", "Error during readSubmitListingsReport", ioe);
        }
    }

    /**
     * First async phase. Listings with pre-send errors are returned at once, already marked done.
     * Each remaining listing becomes one offer element, is passed to saveListingPayloadRequest and
     * is joined into a single offers_update request. On an accepted batch those listings are left
     * out of the result until the report phase.
     */
    protected ListingsBundle submitListings(SystemBundle systemBundle, ListingsBundle listingsBundle) throws JSONException, IOException {

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        StringBuilder payload = new StringBuilder();
        for (ListingBundle listingBundle : listingsBundle.getListingBundles())
        {
            if (hasListingPreSendErrors(listingBundle))
            {
                ret.getListingBundles().add(listingBundle);
                continue;
            }
            String listingPayload = listing2Xml(listingBundle);
            saveListingPayloadRequest(listingBundle.getListing(), listingPayload);
            payload.append(listingPayload);
        }

        // When every listing failed the pre-send checks, nothing is posted and no batch id is
        // stored, so the next call starts a fresh submit again.
        if (payload.length() > 0) {
            JSONObject response = rest("offers_update", null, payload.toString());
            // Success needs both status OK and a non-empty batch_id.
            if (MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK") && !MpUtils.getStringIfSet(response, "batch_id").isEmpty()) {

                String requestId = MpUtils.getStringIfSet(response, "batch_id");
                // Each still-pending listing keeps the batch id and its product EAN in
                // driver_data; setListingUrl later reads the ean from there once the offer is
                // confirmed.
                for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                    if (!listingBundle.getListing().getStatus().equals("done")) {
                        JSONObject driver_data = new JSONObject();
                        driver_data.put("requestId", requestId);
                        driver_data.put("ean", listingBundle.getProduct().getEan());
                        listingBundle.getListing().setDriver_data(driver_data.toString());
                    }
                }

                // Storing requestId in the async session data is what makes the next
                // setListingsActions call take the report branch.
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("requestId", requestId);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            } else {
                // Without a batch id, every pending listing is closed as a post-send error
                // carrying the whole response text, and no session data is stored.
                String message = "can't understand batch_id: " + response.toString(4);
                for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                    Listing listing = listingBundle.getListing();
                    if (!listingBundle.getListing().getStatus().equals("done")) {
                        listing.setMessage_class("error");
                        listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
                        listing.setMessage_content(message);
                        listing.setStatus("done");
                        ret.getListingBundles().add(listingBundle);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Second async phase: polls batch_status for the stored batch id. A finished batch either
     * updates the listings matched by SKU or, on a batch-level failure, marks every pending
     * listing as an error. In both of these cases the session data is cleared at the end.
     */
    protected ListingsBundle readSubmitListingsReport(SystemBundle systemBundle, ListingsBundle listingsBundle) throws JSONException, IOException {

        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        String requestId = MpUtils.getStringIfSet(new JSONObject(systemBundle.getAsyncSessionData()), "requestId");
        String payload = MpUtils.getXmlParam("batch_id", requestId);
        JSONObject response = rest("batch_status", null, payload);
        String responseStatus = MpUtils.getStringIfSet(response, "status");
        // While the batch is RUNNING or ACTIVE, the early return comes before the reset at the
        // end, which keeps requestId for the next poll and returns an empty bundle.
        if (responseStatus.equalsIgnoreCase("RUNNING") || responseStatus.equalsIgnoreCase("ACTIVE"))
        {
            // nothing to do: call again later
            return ret;
        }
        else if (responseStatus.equalsIgnoreCase("OK") || responseStatus.equalsIgnoreCase("WARNING"))
        {
            // There was no session levels error with the batch, so we read all results into Map indexed by SKU
            Map<String, ListingBundle> listingMapBySKu = new HashMap<>();
            // A SKU that appears twice in the input keeps only the later bundle. Listings whose
            // SKU never appears in the report are neither returned nor marked done.
            for (ListingBundle listingBundle : listingsBundle.getListingBundles())
            {
                listingMapBySKu.put(listingBundle.getListing().getSku(), listingBundle);
            }
            JSONArray offers = MpUtils.getJSONArray(response, "offer");
            for (Integer j = 0, k = offers.length(); j < k; j++)
            {
                JSONObject offer = offers.getJSONObject(j);
                // Report offers are matched through offer_seller_id, which carries the seller SKU
                // that listing2Xml sent as offer_reference.
                if (listingMapBySKu.containsKey(MpUtils.getStringIfSet(offer, "offer_seller_id")))
                {
                    ret.getListingBundles().add(listingMapBySKu.get(MpUtils.getStringIfSet(offer, "offer_seller_id")));

                    Listing listing = listingMapBySKu.get(MpUtils.getStringIfSet(offer, "offer_seller_id")).getListing();
                    Product product = listingMapBySKu.get(MpUtils.getStringIfSet(offer, "offer_seller_id")).getProduct();
                    listing.setStatus("done");
                    String offerStatus = MpUtils.getStringIfSet(offer, "status");
                    // An OK offer takes the marketplace offer id and a search URL built from the
                    // EAN saved at submit time.
                    if (offerStatus.equalsIgnoreCase("OK"))
                    {
                        listing.setListing_id(MpUtils.getStringIfSet(offer, "offer_fnac_id"));
                        listing.setUrl(setListingUrl(product, listing));
                    }
                    else
                    {
                        // On failure an existing listing id is kept, and the report's offer id
                        // only fills an empty one.
                        listing.setListing_id((listing.getListing_id().isEmpty()) ? MpUtils.getStringIfSet(offer, "offer_fnac_id") : listing.getListing_id());
                        JSONArray errors = MpUtils.getJSONArray(offer, "error");
                        for (Integer m = 0; m < errors.length(); m++)
                        {
                            JSONObject error = errors.getJSONObject(m);
                            String prev = listing.getMessage_content();
                            String sep = prev.equals("") ? "" : "\n";
                            String error_code = error.optString("code", "");
                            // ERR_157 is rewritten inside the error object itself before severity
                            // is read below, so it is then recorded and classed as a warning.
                            if (error_code.equals("ERR_157")) {  // ERR_157 is treated as a warning
                                error.put("severity", "WARNING");
                            }
                            else if (error_code.equals("ERR_106") && Set.of("close", "delete").contains(listing.getAction()))
                            {
                                 // ERR_106 on close or delete is ignored, together with the following errors
                                break;
                            }

                            String error_severity = error.optString("severity", "");

                            listing.setMessage_content(prev + sep + error_severity + " " + error_code + " " + MpUtils.getStringIfSet(error, "content"));
                            listing.setMessage_code(error_code);
                            // Class precedence: warning only upgrades none, ERR_026 always gives
                            // fatal, and other errors give error unless the class is already
                            // fatal. For example, a WARNING then ERR_026 then a plain error ends
                            // fatal. Message_code ends as the last processed error code.
                            if (error_severity.equalsIgnoreCase("WARNING")) {
                                if (listing.getMessage_class().equals("none")) {
                                    listing.setMessage_class("warning");
                                }
                            } else if (error_code.equals("ERR_026")) {
                                listing.setMessage_class("fatal");
                            } else {
                                if(!listing.getMessage_class().equals("fatal")) {
                                    listing.setMessage_class("error");
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Batch-level failure: the reply's errors are joined into one text that every pending
            // listing receives. Listings already done are left untouched and are not returned.
            String message = "";
            JSONArray errors = MpUtils.getJSONArray(response, "error");
            for (Integer m = 0; m < errors.length(); m++)
            {
                JSONObject error = errors.getJSONObject(m);
                message += ((m > 0) ? "\n" : "") +
                            MpUtils.getStringIfSet(error, "severity") + " " +
                            MpUtils.getStringIfSet(error, "code") + " " +
                            MpUtils.getStringIfSet(error, "content");
            }
            if (message.isEmpty())
            {
                message = "unable to decode error:\n\n" + response.toString(4);
            }
            for (ListingBundle listingBundle : listingsBundle.getListingBundles())
            {
                if (! listingBundle.getListing().getStatus().equals("done"))
                {
                    ret.getListingBundles().add(listingBundle);
                    Listing listing = listingBundle.getListing();
                    listing.setStatus("done");
                    listing.setMessage_class("error");
                    listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
                    listing.setMessage_content(message);
                }
            }
        }

        // resetting asyncSessionData
        systemBundle.setAsyncSessionData("");
        return ret;
    }

    /**
     * Validates a listing before sending. On any failure it marks the listing done with class
     * error, code MP_LISTING_ERROR_PRE_SEND and one line per problem, and returns true. For
     * example, an insert with price 0 and an empty EAN collects two lines.
     */
    protected Boolean hasListingPreSendErrors(ListingBundle listingBundle)
    {
        Boolean ret = false;
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        String errorMessage = "";

        if ((listing.getAction().equals("insert") || listing.getAction().equals("update")) && listing.getPrice() <= 0)
            errorMessage += "listing price is required\n";
        if (listing.getAction().equals("insert") && product.getEan().isEmpty())
            errorMessage += "EAN is required\n";
        if (listing.getSku().contains("&"))
            errorMessage += "SKU can't contain characters like &, <, >,[,]\n";
        // The price limit applies to every action. A price of 20000 or more is capped to 19999
        // with a warning for close, delete and update, but is an error for insert or any other
        // action. If another check also fails, the error text set below replaces the warning text.
        if (listing.getPrice() >= 20000)
        {
            if (listing.getAction().equals("close") || listing.getAction().equals("delete") || listing.getAction().equals("update"))
            {
                // for close, delete and update the price is capped to 19999
                listing.setPrice(19999D);
                listing.setMessage_class("warning");
                listing.setMessage_content("price set to 19999 because that is the max allowed value");
            }
            else
            {
                errorMessage += "price must be < 20000 \n";
            }
        }

        // Image URLs 1 to 4 go through the same normalizeImageUrl call that listing2Xml uses when
        // sending them, so the length tested is the length that would be sent.
        for (Integer i = 1; i <= 4; i++)
        {
            String url = MpUtils.normalizeImageUrl(product.getUrl_image(i));
            if (url.length() > 255) errorMessage += "URL Image " + i + " is too long: max 255 characters\n";
        }
        if (! errorMessage.isEmpty())
        {
            listing.setMessage_class("error");
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_content(errorMessage);
            listing.setStatus("done");
            ret = true;
        }
        return ret;
    }


    // -----------------------------------------------------------------------------------------------
    protected JSONObject rest() throws JSONException, IOException {
        // With no endpoint, only the token step runs and then null is returned; checkCredential
        // relies on this.
        return rest("", null, null, null);
    }

    protected JSONObject rest(String endpoint) throws JSONException, IOException {
        return rest(endpoint, null, null, null);
    }

    protected JSONObject rest(String endpoint, JSONObject params) throws JSONException, IOException {
        return rest(endpoint, params, null, null);
    }

    protected JSONObject rest(String endpoint, JSONObject params, String payload) throws JSONException, IOException {
        return rest(endpoint, params, payload, null);
    }

    /**
     * Core request. If the token is empty and this is not the auth call, it first posts
     * partner_id, shop_id and key to auth and stores the returned token on the shared credential.
     * It then posts the payload wrapped in a root element named after the endpoint, or sends a
     * bare request when there is no payload, and returns the endpoint's _response element on any
     * 2xx status.
     */
    protected JSONObject rest(String endpoint, JSONObject params, String payload, String method) throws JSONException, IOException {

        boolean tokenWasEmpty = false;
        // The auth call itself must skip this block, or it would recurse forever. tokenWasEmpty
        // records that this call triggered authentication, so a later HTTP error is not retried.
        if (credentialBundle.credential.getToken().isEmpty() && ! endpoint.equals("auth")) {
            tokenWasEmpty = true;
            StringBuilder authPayload = new StringBuilder();
            authPayload.append(MpUtils.getXmlParam("partner_id", this.partnerId));
            authPayload.append(MpUtils.getXmlParam("shop_id", credentialBundle.getCredential().getMerchant_id()));
            authPayload.append(MpUtils.getXmlParam("key", this.partnerKey));
            JSONObject response = rest("auth", null, authPayload.toString());
            if (MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK") && ! MpUtils.getStringIfSet(response, "token").isEmpty()) {
                credentialBundle.credential.setToken(MpUtils.getStringIfSet(response, "token"));
            } else {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", "unable to get token");
            }
        }
        if (endpoint.isEmpty())
            return null;

        String sUrl = apiServer +  endpoint;

        // Params become extra attributes on the root element, each value URL-encoded inside single
        // quotes; e.g. results_count 1000 gives " results_count='1000'". They are added only when
        // a payload is sent and a token is present.
        String paramsString = "";
        if (params != null)
        {
            for (int i = 0; i < params.length(); i++)
            {
                String paramName = params.names().getString(i);
                paramsString += " " + paramName + "='" + URLEncoder.encode(params.get(paramName).toString(), "UTF-8") + "'";
            }
        }
        URL url = new URL(sUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(this.connectionTimeout);
        conn.setReadTimeout(this.communicationTimeout);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx status falls through to the error path below.
        conn.setInstanceFollowRedirects(false);
        // URLConnection allows request properties to be read only before it connects, so they are
        // captured now for use in the error message.
        Map<String, List<String>> requestProperties = conn.getRequestProperties();

        if (payload != null && payload.length() > 0)
        {
            // The root element carries the marketplace namespace and, once a token exists, the
            // params plus the shop_id, partner_id and token attributes. During auth the token is
            // empty, so the root element holds only the namespace and the credentials travel in
            // the payload.
            String post = "<?xml version='1.0' encoding='utf-8'?>\n" +
                                    "<" + endpoint +
                                    " xmlns='http://www.fnac.com/schemas/mp-dialog.xsd'" +
                                    (!credentialBundle.credential.getToken().isEmpty() ?
                                            (paramsString + " shop_id='" + credentialBundle.credential.getMerchant_id() +
                                                    "' partner_id='" + partnerId +
                                                    "' token='" + credentialBundle.credential.getToken() + "'")
                                            : "") + ">\n" +
                                    payload  +
                                    "</" + endpoint + ">";
            // Content-Length is the UTF-8 byte count, which is larger than the character count for
            // non-ASCII text.
            byte[] postData = post.getBytes(StandardCharsets.UTF_8);
            if (method != null && !method.isEmpty())
                conn.setRequestMethod(method.toUpperCase());
            else
                conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "text/xml; charset=utf-8");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postData);

        }
        else
        {
            // Without a payload the method defaults to GET; in both branches an explicit method
            // name is upper-cased.
            if (method != null && !method.isEmpty())
                conn.setRequestMethod(method.toUpperCase());
            else
                conn.setRequestMethod("GET");
        }

            // getResponseCode sends the request if it is not yet sent and waits for the reply. Any
            // status from 200 to 299 counts as success even when the body reports an error status,
            // which callers check themselves.
            if (conn.getResponseCode() >= 200 && conn.getResponseCode() <= 299) {

                    String sInput = MpUtils.getHttpResponseMessage(conn);

                    JSONObject ret;
                    try {
                            // XML.toJSONObject converts the reply, and the element named endpoint
                            // plus _response is taken, e.g. orders_query_response. Parse errors
                            // are rewrapped as MP_SYS_ERROR.
                            ret =  MpUtils.getObjIfSet(XML.toJSONObject(sInput), endpoint + "_response");
                    } catch (Exception ex) {
                        throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", ex.getMessage(), ex);
                    }
                    return ret;
            }

        String errorMessage = MpUtils.getHttpErrorMessage(conn, requestProperties);

        if (tokenWasEmpty)
        {
            // if we are unable to retrive the token we fail
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", errorMessage);
        }

        // An authentication failure while a token is stored means the token is no longer accepted.
        // The token is cleared and the whole call is repeated, which re-authenticates first. The
        // match needs this exact error element text.
        if (errorMessage.contains("<error severity=\"ERROR\" code=\"ERR_097\">Authentication failed</error>") && ! credentialBundle.credential.getToken().isEmpty())
        {
            // Invalidating token and retry:
            credentialBundle.credential.setToken("");
            return rest(endpoint, params, payload, method);
        }
        else if (conn.getResponseCode() == 500)
        {
            // on server error the token is invalidated and the call retried
            credentialBundle.credential.setToken("");
            return rest(endpoint, params, payload, method);
        }

    	// in all other cases we fail
    	throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", errorMessage);

    }



    // PRIVATE CONVERSION METHODS ---------------------------------------------------------------------
    private String listing2Xml(ListingBundle listingBundle)
    {
        // Serializes one listing as an offer element. As a side effect, a quantity above 9999 is
        // capped, and a warning is added to the listing's message.
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        ShippingSetting shippingSetting = listingBundle.getShippingSetting();

        StringBuilder ret = new StringBuilder();

        ret.append(MpUtils.getOpenXmlParam("offer"));
        // max quantity allowed by Fnac is 9999
        Double quantity = listing.getQuantity();
        // For example, a quantity of 12000 is sent as 9999. The class becomes warning only from
        // none, so an existing error or fatal class stays, and the note is added on a new line
        // after any existing message text.
        if (quantity > 9999)
        {
            quantity = 9999D;
            listing.setMessage_class((listing.getMessage_class().equals("none")) ? "warning" : listing.getMessage_class());
            listing.setMessage_content(listing.getMessage_content() + (listing.getMessage_content().equals("") ? "" : System.lineSeparator()) + "max allowed quantity is 9999");
        }

        // The EAN is sent as product_reference typed Ean only when present. The seller SKU is
        // always sent as offer_reference, which the batch report echoes back as offer_seller_id.
        if (! product.getEan().isEmpty()) ret.append(MpUtils.getXmlParam("product_reference", product.getEan(), "type", "Ean"));
        ret.append(MpUtils.getXmlParam("offer_reference", listing.getSku(), "type", "SellerSku"));
        ret.append(MpUtils.getXmlParam("price", listing.getPrice().toString()));

        ListingToBePublished listingToBePublished = new ListingToBePublished(listing, product);

        // Maps condition codes to the numeric product_state; any code not in the map is sent as
        // 11. Both refurbished codes send 10, which getListingBundle reads back as
        // refurbished_seller, and used_fairly_good sends 3, which reads back as used_good.
        Map<String, String> conditionCodeMap = new HashMap<>();
		conditionCodeMap.put("used","4");
		conditionCodeMap.put("refurbished_seller","10");
		conditionCodeMap.put("refurbished_manufacturer","10");
		conditionCodeMap.put("like_new","1");
		conditionCodeMap.put("used_very_good","2");
		conditionCodeMap.put("used_good","3");
		conditionCodeMap.put("used_fairly_good","3");

        ret.append(MpUtils.getXmlParam("product_state",
                        listingToBePublished.getMarketplaceCondition (pc -> conditionCodeMap.getOrDefault(pc, "11"))));
        // %.0f rounds to a whole number, so e.g. a quantity of 12.6 is sent as 13.
        ret.append(MpUtils.getXmlParam("quantity",String.format("%.0f", quantity)));

        // Titles longer than 255 characters are cut with substring(0, 254), which keeps the first
        // 254 characters.
        if (! listing.getTitle().isEmpty()) ret.append(MpUtils.getXmlParam("description",
                                                                (listing.getTitle().length() > 255) ?
                                                                    listing.getTitle().substring(0, 254) : listing.getTitle()));

        // Close and delete send the same offer element with treatment delete; insert and update
        // carry no treatment element.
        if (listing.getAction().equals("close") || listing.getAction().equals("delete"))
            ret.append(MpUtils.getXmlParam("treatment", "delete"));

        // Set images
        if (! product.getUrl_image1().isEmpty()) {
            ret.append(MpUtils.getOpenXmlParam("pictures"));
            for (Integer i = 1; i <= 4; i++) {
                String url = MpUtils.normalizeImageUrl(product.getUrl_image(i));
                if (! url.isEmpty())
                    ret.append(MpUtils.getXmlParam("picture_" + i.toString(), url));
            }
            ret.append(MpUtils.getCloseXmlParam("pictures"));
        }


        // choosing only first shipping method:
        if (null != shippingSetting && shippingSetting.getDetails() != null && !shippingSetting.getDetails().isEmpty() && ! shippingSetting.getDetails().get(0).getShipping_code().isEmpty())
        {
            ret.append(MpUtils.getXmlParam("logistic_type_id", shippingSetting.getDetails().get(0).getShipping_code()));
        }
        // Handling time is sent only when positive, so a value of 0 leaves time_to_ship out.
        if (listing.getDelivery_days() > 0) ret.append(MpUtils.getXmlParam("time_to_ship",  listing.getDelivery_days().toString()));
        ret.append(MpUtils.getCloseXmlParam("offer"));
        return ret.toString();
    }

    /**
     * Maps one remote order into an OrderBundle. The raw order is kept in driver_info and passed
     * to saveOrderHeadPayloadResponse. Addresses fill the delivery (dd) and billing fields, and
     * the state is translated. Each order_detail becomes an Order_row whose totals are added into
     * the head.
     */
    private OrderBundle getOrderBundle(JSONObject mpOrder) throws Exception
    {
        OrderBundle orderBundle = new OrderBundle();
        Order_head order_head = orderBundle.order_head = new Order_head();

        JSONObject driver_info = new JSONObject();
        driver_info.put("order", mpOrder);
        order_head.setDriver_info(driver_info.toString());

        order_head.setBuyer_user_id(MpUtils.getStringIfSet(mpOrder, "client_id"));
        order_head.setBuyer_name(MpUtils.getStringIfSet(mpOrder, "client_firstname") + " " +
                                 MpUtils.getStringIfSet(mpOrder, "client_lastname"));
        order_head.setBuyer_email(MpUtils.getStringIfSet(mpOrder, "client_email"));
        order_head.setCode(MpUtils.getStringIfSet(mpOrder, "order_id"));

        order_head.setMarketplace_fee(MpUtils.getDoubleIfSet(mpOrder, "fees"));

        // the delivery (dd) fields come from the shipping address
        JSONObject shipping_address = MpUtils.getObjIfSet(mpOrder, "shipping_address");
        // The delivery name is the company, then " - " only when a last name follows, then first
        // and last name; e.g. company Co, first F and last L give "Co - F L". The name is appended
        // to the head's current dd name.
        if (! MpUtils.getStringIfSet(shipping_address, "company").isEmpty())
        {
            order_head.setBuyer_name_dd(MpUtils.getStringIfSet(shipping_address, "company"));
            if (! MpUtils.getStringIfSet(shipping_address, "lastname").isEmpty())
                order_head.setBuyer_name_dd(order_head.getBuyer_name_dd() + " - ");
        }
        order_head.setBuyer_name_dd( order_head.getBuyer_name_dd() + MpUtils.getStringIfSet(shipping_address, "firstname") + " " +
                                         MpUtils.getStringIfSet(shipping_address, "lastname"));
        order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(shipping_address, "address1"));
        // address3 is joined to address2 with " - " when present, e.g. "Bldg" and "Floor 2" give
        // "Bldg - Floor 2".
        order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping_address, "address2") +
                                            ((MpUtils.getStringIfSet(shipping_address, "address3").isEmpty()) ?
                                                    "" : " - " + MpUtils.getStringIfSet(shipping_address, "address3")));
        order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(shipping_address, "zipcode"));
        order_head.setBuyer_city_dd(MpUtils.getStringIfSet(shipping_address, "city"));
        order_head.setBuyer_country_dd(MpUtils.getStringIfSet(shipping_address, "country"));
        order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(shipping_address, "phone"));
        order_head.setBuyer_mobile_dd(MpUtils.getStringIfSet(shipping_address, "mobile"));

        // Billing fields follow the same joining rules as the delivery fields, and the buyer VAT
        // comes from nif.
        JSONObject billing_address = MpUtils.getObjIfSet(mpOrder, "billing_address");
        String buyer_name = "";
        if (! MpUtils.getStringIfSet(billing_address, "company").isEmpty())
        {
            buyer_name = MpUtils.getStringIfSet(billing_address, "company");
            if (! MpUtils.getStringIfSet(billing_address, "lastname").isEmpty())
                buyer_name += " - ";
        }
        buyer_name += MpUtils.getStringIfSet(billing_address, "firstname") + " " +
                             MpUtils.getStringIfSet(billing_address, "lastname");
        order_head.setBuyer_name( (buyer_name.isEmpty()) ? order_head.getBuyer_name() : buyer_name);
        order_head.setBuyer_address1(MpUtils.getStringIfSet(billing_address, "address1"));
        order_head.setBuyer_address2(MpUtils.getStringIfSet(billing_address, "address2") +
                                        ((MpUtils.getStringIfSet(billing_address, "address3").isEmpty()) ?
                                                "" : " - " + MpUtils.getStringIfSet(billing_address, "address3")));
        order_head.setBuyer_zip(MpUtils.getStringIfSet(billing_address, "zipcode"));
        order_head.setBuyer_city(MpUtils.getStringIfSet(billing_address, "city"));
        order_head.setBuyer_country(MpUtils.getStringIfSet(billing_address, "country"));
        order_head.setBuyer_phone(MpUtils.getStringIfSet(billing_address, "phone"));
        order_head.setBuyer_mobile(MpUtils.getStringIfSet(billing_address, "mobile"));
        order_head.setBuyer_vat(MpUtils.getStringIfSet(billing_address, "nif"));

        order_head.setDate_order(MpUtils.getDateIfSet(mpOrder, "created_at"));
        // State translation: Created gives standby; Accepted and ToShip give accepted; Shipped and
        // Received give sent; Refused, Cancelled, Refunded and Error give cancelled. Matching
        // ignores case, and any other state leaves the head's status as it was.
        String status = MpUtils.getStringIfSet(mpOrder, "state");
        if (status.equalsIgnoreCase("Created"))
            order_head.setStatus("standby");
        else if (status.equalsIgnoreCase("Accepted"))
            order_head.setStatus("accepted");
        else if (status.equalsIgnoreCase("Refused"))
            order_head.setStatus("cancelled");
        else if (status.equalsIgnoreCase("ToShip"))
            order_head.setStatus("accepted");
        else if (status.equalsIgnoreCase("Shipped"))
            order_head.setStatus("sent");
        else if (status.equalsIgnoreCase("Received"))
            order_head.setStatus("sent");
        else if (status.equalsIgnoreCase("Cancelled"))
            order_head.setStatus("cancelled");
        else if (status.equalsIgnoreCase("Refunded"))
            order_head.setStatus("cancelled");
        else if (status.equalsIgnoreCase("Error"))
            order_head.setStatus("cancelled");

        orderBundle.order_rows = new ArrayList<Order_row>();
        JSONArray mpOrderRows = MpUtils.getJSONArray(mpOrder, "order_detail");
        // Each row adds its price_total and shipping price into the head, while tracking and
        // payment date are overwritten on each pass, so the last row's values win. For example,
        // rows of 2 x 10.0 and 1 x 5.0 add 25.0 to the head price.
        for (int i = 0; i < mpOrderRows.length(); i++)
        {
            JSONObject mpOrderRow = mpOrderRows.getJSONObject(i);
            Order_row order_row = getOrderRow(mpOrder, mpOrderRow);
            order_head.setPrice(order_head.getPrice() + order_row.getPrice_total());
            order_head.setShipping_price(order_head.getShipping_price() + order_row.getShipping_price());
            order_head.setTracking(order_row.getTracking());
            order_head.setDate_payment(MpUtils.getDateIfSet(mpOrderRow, "debited_at"));
            orderBundle.order_rows.add(order_row);
        }

        saveOrderHeadPayloadResponse(order_head, mpOrder);

        return orderBundle;
    }

    /**
     * Builds one line item. The transaction id joins the order id and the detail id with "-", e.g.
     * order A1 and detail 3 give A1-3, and price_total is unit price times quantity. The shipping
     * code comes from the order-level shipping_method, so every row of an order shares it.
     */
    private Order_row getOrderRow(JSONObject mpOrder, JSONObject mpOrderRow) throws Exception
    {
        Order_row order_row = new Order_row();
        order_row.setTitle(MpUtils.getStringIfSet(mpOrderRow, "product_name"));
        order_row.setTransaction_id(MpUtils.getStringIfSet(mpOrder, "order_id") + "-" + MpUtils.getStringIfSet(mpOrderRow, "order_detail_id"));
        order_row.setQuantity(MpUtils.getIntIfSet(mpOrderRow, "quantity"));
        order_row.setPrice(MpUtils.getDoubleIfSet(mpOrderRow, "price"));
        order_row.setPrice_total(order_row.getPrice() * order_row.getQuantity());
        order_row.setProduct_id(MpUtils.getStringIfSet(mpOrderRow, "product_fnac_id"));
        order_row.setSku(MpUtils.getStringIfSet(mpOrderRow, "offer_seller_id"));
        order_row.setNote(MpUtils.getStringIfSet(mpOrderRow, "internal_comment"));
        order_row.setShipping_price(MpUtils.getDoubleIfSet(mpOrderRow, "shipping_price"));
        order_row.setShipping_code(MpUtils.getStringIfSet(mpOrder, "shipping_method"));
        order_row.setImage_url(MpUtils.getStringIfSet(mpOrderRow, "image"));
        order_row.setTracking(MpUtils.getStringIfSet(mpOrderRow, "tracking_number"));

        return order_row;
    }

    /**
     * Posts one order update: an order element with order_id and the head action, holding a single
     * order_detail with the row action and, when set, tracking number and courier code. Payload
     * and response are passed to the head's save methods. Errors are never thrown; they become the
     * head's status message, with payload and stack trace for exceptions. A successful reply
     * leaves the status message unchanged.
     */
    protected void setOrdersStatus(OrderBundle orderBundle, String headAction, String rowAction)
    {
        Order_head order_head = orderBundle.getOrder_head();
        StringBuilder payload = new StringBuilder();
        try
        {
            String[] attributeKeys = {"order_id", "action"};
            String[] attributeValues = {order_head.getCode(), headAction};
            payload.append(MpUtils.getOpenXmlParam("order", attributeKeys, attributeValues));
            payload.append(MpUtils.getOpenXmlParam("order_detail"));
            payload.append(MpUtils.getXmlParam("action", rowAction));
            if (! order_head.getTracking().isEmpty())
            {
                payload.append(MpUtils.getXmlParam("tracking_number", order_head.getTracking()));
            }
            if (!Strings.isNullOrEmpty(order_head.getCourier_code())) {
                payload.append(MpUtils.getXmlParam("tracking_company", order_head.getCourier_code()));
            }
            payload.append(MpUtils.getCloseXmlParam("order_detail"));
            payload.append(MpUtils.getCloseXmlParam("order"));

            saveOrderHeadStatusPayloadRequest(order_head, payload.toString());
            JSONObject response = rest("orders_update", null, payload.toString());
            saveOrderHeadStatusPayloadResponse(order_head, response);

            if (! MpUtils.getStringIfSet(response, "status").equalsIgnoreCase("OK"))
            {
                String message = "";
                JSONArray errors = MpUtils.getJSONArray(response, "error");
                for (Integer m = 0; m < errors.length(); m++)
                {
                    JSONObject error = errors.getJSONObject(m);
                    message += ((m > 0) ? "\n" : "") +
                                MpUtils.getStringIfSet(error, "severity") + " " +
                                MpUtils.getStringIfSet(error, "code") + " " +
                                MpUtils.getStringIfSet(error, "content");
                }
                order_head.setStatus_message(message.isEmpty() ? "unable to decode error:\n\n" + response.toString(4) : message);
            }
        }
        catch (MarketplaceException ex)
        {
            order_head.setStatus_message(ex.getOriginalMessage() +
                    "\n payload was \n" + payload.toString() + "\n\n" + Throwables.getStackTraceAsString(ex));
        }
        catch (Exception ex)
        {
            order_head.setStatus_message(ex.getMessage() +
                    "\n payload was \n" + payload.toString() + "\n\n" + Throwables.getStackTraceAsString(ex));
        }
    }

    /**
     * Maps one offer from the offers query into a fresh ListingBundle on this driver's channel.
     * product_state codes fold in pairs: 1 or 5 give like_new, 2 or 6 used_very_good, 3 or 7
     * used_good, 4 or 8 used, 10 refurbished_seller, and anything else gives new.
     */
    protected ListingBundle getListingBundle(JSONObject mpListing)
    {
        ListingBundle listingBundle = new ListingBundle();
        listingBundle.init();
        listingBundle.setChannel(credentialBundle.getChannel());

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();

        listing.setTitle(MpUtils.getStringIfSet(mpListing, "product_name"));
        listing.setListing_id(MpUtils.getStringIfSet(mpListing, "offer_fnac_id"));
        listing.setSku(MpUtils.getStringIfSet(mpListing, "offer_seller_id"));

        // map Fnac product_state to condition codes
        Integer conditions = MpUtils.getIntIfSet(mpListing, "product_state");
        if (conditions == 1 || conditions == 5)
            product.setCondition_code("like_new");
        else if (conditions == 2 || conditions == 6)
            product.setCondition_code("used_very_good");
        else if (conditions == 3 || conditions == 7)
            product.setCondition_code("used_good");
        else if (conditions == 4 || conditions == 8)
            product.setCondition_code("used");
        else if (conditions == 10)
            product.setCondition_code("refurbished_seller");
        else
            product.setCondition_code("new");

        listing.setPrice(MpUtils.getDoubleIfSet(mpListing, "price"));
        listing.setQuantity(MpUtils.getDoubleIfSet(mpListing, "quantity"));
        listing.setDescription(MpUtils.getStringIfSet(mpListing, "description"));
        listing.setUrl(MpUtils.getStringIfSet(mpListing, "product_url"));

        product.setUrl_image1(MpUtils.getStringIfSet(mpListing, "image"));

        // instead_of_price is stored in the product's price6 field, and time_to_ship becomes the
        // listing's delivery days.
        product.setPrice6(MpUtils.getDoubleIfSet(mpListing, "instead_of_price"));

        listing.setDelivery_days(MpUtils.getIntIfSet(mpListing, "time_to_ship"));

        return listingBundle;
    }

    /**
     * Builds a marketplace search URL from the EAN saved in driver_data at submit time, choosing
     * the site by channel country: ESP, PRT, BEL, CHE, otherwise the main site. Missing driver
     * data or a missing ean raises a RuntimeException, such as org.json's JSONException, which is
     * logged and gives an empty URL.
     */
    protected String setListingUrl(Product product, Listing listing)
    {
        try
        {
            JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
            if (credentialBundle.getChannel().getCountry().equalsIgnoreCase("ESP"))
                return "https://www.fnac.es/SearchResult/ResultList.aspx?Search=" + driver_data.get("ean").toString();
            else if (credentialBundle.getChannel().getCountry().equalsIgnoreCase("PRT"))
                return "https://www.fnac.pt/SearchResult/ResultList.aspx?Search=" + driver_data.get("ean").toString();
            else if (credentialBundle.getChannel().getCountry().equalsIgnoreCase("BEL"))
                return "https://www.fr.fnac.be/SearchResult/ResultList.aspx?Search=" + driver_data.get("ean").toString();
            else if (credentialBundle.getChannel().getCountry().equalsIgnoreCase("CHE"))
                return "https://www.fr.fnac.ch/SearchResult/ResultList.aspx?Search=" + driver_data.get("ean").toString();
            else
                return "https://www.fnac.com/SearchResult/ResultList.aspx?Search=" + driver_data.get("ean").toString();
        }
        catch (RuntimeException ex)
        {
            logger.error("error while setListingUrl for listing {}", listing.getId(), ex);
            return "";
        }
    }


}

/*
 * Connects the shared marketplace driver model to the Pixplace REST API. It downloads orders,
 * inbox messages, categories and active offers, and pushes order changes (confirm, ship, cancel,
 * return) and offer updates back to the marketplace. Every remote call goes through the private
 * rest overloads, which add the merchant and application query parameters and the token header,
 * and retry on HTTP 429. Orders pass from a paged download through fillOrder and fillOrderRow,
 * then getOrdersItemsInfos makes one product request per row to add category data. Listing work
 * runs on background threads that share the inherited threadsData map, keyed by thread id; each
 * worker removes its own entry when it finishes, and callers treat an empty map as all work done.
 */
package com.veldeza.marketplace.pixplace;

import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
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
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps three per-instance values that the constructor sets once; every request and setListingUrl
 * read them. Credentials, timeouts, asyncMode, maxThread and threadsData are inherited from
 * MarketplaceDriver.
 */
public class PixplaceDriver extends MarketplaceDriver
{
    /**
     * Base URL of the API with no trailing slash; rest appends "/" + endpoint + "/" to it.
     */
    String apiServer;
    /**
     * Sent as the application query parameter on every request; its value depends on whether the
     * credential context is sandbox or live.
     */
    String applicationId;
    /**
     * Storefront base URL picked by the channel country; setListingUrl puts the product page path
     * after it.
     */
    String site;

    /**
     * Adds a driver-specific error code to the shared result codes.
     */
    public static class PIXPLACE_RESULTS extends MarketplaceDriver.RESULTS
    {
        public static final String PIXPLACE_ERROR = "PIXPLACE_ERROR";
    }


    /**
     * Only the credential context decides between the test and live API: the exact string
     * "sandbox" selects the test host and application id, and any other value selects the live
     * ones.
     */
    public PixplaceDriver(CredentialBundle credentialBundle) throws Exception
    {
        super(credentialBundle);
        // equals is case-sensitive, so a context of "Sandbox" takes the live branch.
        if (credentialBundle.credential.getContext().equals("sandbox"))
        {
            this.apiServer = "http://api.sandbox.iceberg.technology/v1";
            this.applicationId = "724";
        }
        else
        {
            this.apiServer = "https://api.iceberg.technology/v1";
            this.applicationId = "63";
        }
        // Channel countries are three-letter codes compared case-insensitively; the chain is
        // tested in order and the first match wins.
        if (credentialBundle.channel.getCountry().equalsIgnoreCase("ITA"))
        {
            this.site = "https://www.pixmania.it";
        }
        else if (credentialBundle.channel.getCountry().equalsIgnoreCase("DEU"))
        {
            this.site = "https://www.pixmania.de";
        }
        else if (credentialBundle.channel.getCountry().equalsIgnoreCase("ESP"))
        {
            this.site = "https://www.pixmania.es";
        }
        else if (credentialBundle.channel.getCountry().equalsIgnoreCase("GBR"))
        {
            this.site = "https://www.pixmania.co.uk";
        }
        else if (credentialBundle.channel.getCountry().equalsIgnoreCase("BEL"))
        {
            this.site = "https://www.pixmania.be";
        }
        else if (credentialBundle.channel.getCountry().equalsIgnoreCase("PRT"))
        {
            this.site = "https://www.pixmania.pt";
        }
        else
        {
            // Any country outside the six listed, including an empty one, falls back to this
            // default storefront.
            this.site = "https://www.pixmania.fr";
        }

    }


    //----------------------------------------------------------------------------------------
    // Marketplace info & capabilities
    //----------------------------------------------------------------------------------------

    static public Boolean isInventoryDownloadSupported()
    {
        return true;
    }

    /**
     * Static capability flags: this driver reports that it supports inventory download and message
     * retrieval.
     */
    static public Boolean isGetMessagesSupported() throws Exception
    {
        return true;
    }

    /**
     * Fills the constraint map of the given setting entity according to its concrete type and
     * returns that same instance, now modified. An entity of any other type still gets a map, but
     * an empty one.
     */
    static public ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception
    {
        ParsedEntity ret = parsedEntity;
        // A new map is built on every call, so constraints never carry over from one entity to
        // another.
        Map<String, FieldSettingConstraint> fc = new HashMap<>();
        if (parsedEntity instanceof MarkupSetting)
        {
            // Markup keys cover offer acceptance, rounding, fee inclusion, VAT, lowest-price
            // repricing, and fixed or percentage markup.
            fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(false, false, 0d, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(false, false, 0d, true));

            fc.put("round_digit", new FieldSettingConstraint(true, false, 0d, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));

            fc.put("include_paypal_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(true, false, 0d, true));
            fc.put("paypal_perc", new FieldSettingConstraint(true, false, 0d, true));

            fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));

            fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));

            fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
            fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0d, true));
            fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0d, true));
            fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0d, true));
            fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0d, true));

            fc.put("markup_fixed", new FieldSettingConstraint(true, false, 0d, true));
            fc.put("markup_perc", new FieldSettingConstraint(true, false, 0d, true));

            fc.put("vat_perc", new FieldSettingConstraint(true, false, 0d, true));
        }
        else if (parsedEntity instanceof PaymentSetting)
        {
            // Payment settings expose only a rule, a list of payment codes, an autopay flag, an
            // email and an instruction text.
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));

        }
        else if (parsedEntity instanceof QuantitySetting)
        {
            // Quantity keys are a fulfilment flag plus a mode and its fixed, maximum and
            // random-range values; quantity_mode carries the string "from_db".
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));

            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0d, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0d, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0d, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0d, true));

        }
        else if (parsedEntity instanceof ShippingSetting)
        {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
            // Shipping settings have two levels of constraints: the top-level map for the setting
            // itself and a separate map attached to a single template ShippingSettingDetail.
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, false, true, true));
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));
            fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));

            fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0d, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, 0d, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0d, true));
            fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0d, true));

            fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", false));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));

            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));

            // The entity's details list is replaced by a new list that holds only this one
            // template detail, so any existing details are discarded.
            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);
            ((ShippingSetting) parsedEntity).setDetails(details);

        }
        else if (parsedEntity instanceof TemplateSetting)
        {
            // Template and title settings each expose one or two keys.
            fc.put("template", new FieldSettingConstraint(false, false, "", true));

        }
        else if (parsedEntity instanceof TitleSetting)
        {
            fc.put("title_format", new FieldSettingConstraint(true, false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));

        }
        else if (parsedEntity instanceof PolicySetting)
        {
            // Policy keys describe returns and shipping origin; return_days takes an Integer
            // value, and the others take strings.
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_days", new FieldSettingConstraint(false, false, 0, true));
            fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", true));
            fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", true));
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));

        }
        // Runs after every branch, including the no-match case where fc stays empty.
        ret.setFieldConstraints(fc);
        return ret;
    }


    //---------------------------------------------------------------------------------
    // Account managing
    //---------------------------------------------------------------------------------

    @Override
    public Boolean checkCredential()
    {
        // Checks the stored token by reading the authenticated user. A positive id returns the
        // account's is_active flag, and a zero or negative id returns false. Any failure, whether
        // an HTTP error or a missing field, is recorded with setFailureException and also returns
        // false instead of propagating.
        try
        {
            JSONObject response = rest("user/me");
            if (response.getInt("id") > 0)
            {
                return response.getBoolean("is_active");
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            setFailureException(ex);
            return false;
        }
    }



    //----------------------------------------------------------------------------------------
    // Orders managing: overridden methods
    //----------------------------------------------------------------------------------------

    /**
     * Get the orders of the last 7 days
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception
    {
        // The default window runs from seven calendar days before the current moment up to now,
        // and both bounds come from the same Calendar instance.
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();
        return this.getOrders(systemBundle, from, to);
    }


    /**
     * Pages through merchant orders created between fromDate and toDate, 100 per page, and
     * converts each one with fillOrder, dropping those it returns null for. Every row of the
     * result is then enriched with category data. A null toDate means now; fromDate has no such
     * default and goes straight to MpUtils.date2iso.
     */
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception
    {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<OrderBundle>());
        if (toDate == null) toDate = new Date();

        try
        {
            JSONObject params = new JSONObject();
            params.put("order__created_on__gt", MpUtils.date2iso(fromDate));
            params.put("order__created_on__lt", MpUtils.date2iso(toDate));
            Integer offset = 0;
            Integer currChunk;
            JSONObject response;
            JSONArray pixplaceOrders;
            JSONObject pixplaceOrder;
            // The same params object is reused for every page and only offset is overwritten, so
            // each request carries the same date filters and limit.
            params.put("limit", 100);
            // The loop runs at least once and stops when meta.next is null. For 230 matching
            // orders it requests offsets 0, 100 and 200, and the last page returns 30 rows.
            do {
                params.put("offset", offset.toString());
                response = rest("merchant_order", params);
                pixplaceOrders = response.getJSONArray("objects");
                currChunk = pixplaceOrders.length();
                for (int i = 0; i < currChunk; i++) {
                    pixplaceOrder = pixplaceOrders.getJSONObject(i);
                    OrderBundle orderBundle = this.fillOrder(pixplaceOrder);
                    if (orderBundle != null)
                    {
                        ret.orderBundles.add(orderBundle);
                    }
                }
                // The offset grows by the number of rows actually returned rather than by the
                // limit, so a short page still leads to the correct next offset.
                offset += currChunk;
            } while (!response.getJSONObject("meta").isNull("next"));
        }
        catch (Exception ex)
        {
            // A paging or mapping failure is handed to exception(...); orders collected before it
            // stay in ret if control comes back here.
            exception("MP_SYS_ERROR", "getOrders", ex);
        }

        // Fill order items infos
        ret = this.getOrdersItemsInfos(systemBundle, ret);

        return ret;
    }


    /**
     * Fetches one order by its marketplace id and sends it through the same fillOrder and
     * row-enrichment path as the paged download; an order with a skipped status gives an empty
     * bundle. systemBundle is passed as null to getOrdersItemsInfos, which never reads it.
     */
    @Override
    public OrdersBundle getOrder(String orderId) throws Exception
    {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<OrderBundle>());

        try
        {
            JSONObject pixplaceOrder;
            // rest adds the trailing slash, so orderId must be the bare id.
            pixplaceOrder = rest("merchant_order/" + orderId);
            OrderBundle orderBundle = this.fillOrder(pixplaceOrder);
            if (orderBundle != null)
            {
                ret.orderBundles.add(orderBundle);
            }
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "getOrder", ex);
        }

        // Fill order items infos
        ret = this.getOrdersItemsInfos(null, ret);

        return ret;
    }


    /**
     * Confirms each order with a POST to merchant_order/<code>/confirm that has no body. Failures
     * are caught per order, so one bad order does not stop the others. The error text replaces the
     * order's status_message, with the API's original message added when the exception is a
     * MarketplaceException. The same bundle is returned.
     */
    @Override
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        OrdersBundle ret = ordersBundle;


        try
        {

            for (OrderBundle orderBundle : ordersBundle.getOrderBundles())
            {

                try
                {
                     // With null params and payload, only the merchant and application query pairs
                     // are sent and no request body is written.
                     rest("merchant_order/" + orderBundle.getOrder_head().getCode() + "/confirm", null, null, "POST");
                }
                catch (Exception ex)
                {
                    String msg = "setOrdersAcceptance error: " + ex.getMessage();
                    if (ex instanceof MarketplaceException)
                    {
                        msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                    }
                    // Replaces any earlier status message, whereas setOrdersShipment appends to
                    // it.
                    orderBundle.getOrder_head().setStatus_message(msg);
                }
            }
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "setOrdersAcceptance", ex);
        }
        return ret;
    }


    /**
     * Payment state is not pushed to this marketplace; the bundle is returned untouched.
     */
    @Override
    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        return ordersBundle;
    }


    /**
     * Ships each order with two calls. The first is a POST to merchant_order/<code>/send with an
     * empty JSON body. The second is a POST to package_tracking with the carrier, status 1, the
     * row resource paths and the tracking number. If the send call throws, the tracking call is
     * skipped for that order. Only the second call's payload and response are saved on the order
     * head.
     */
    @Override
    public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        OrdersBundle ret = ordersBundle;

        try
        {

            for (OrderBundle orderBundle : ordersBundle.getOrderBundles())
            {
                try
                {

                    // Send Pixplace "send" request
                    JSONObject response = rest("merchant_order/" + orderBundle.getOrder_head().getCode() + "/send", null, new JSONObject(), "POST");

                    // Send Pixplace "shipped" request
                    JSONObject payload = new JSONObject();
                    // Resources are referenced by their API path; for example, order code 42
                    // becomes /v1/merchant_order/42/.
                    payload.put("merchant_order", "/v1/merchant_order/" + orderBundle.getOrder_head().getCode() + "/");
                    // Carrier resolution: if the bundle's courier map contains the order's
                    // courier_code, the courier's code is sent, or its name when that code is
                    // empty; otherwise the raw courier_code is sent.
                    if (!MpUtils.isNull(ordersBundle.couriers) && ordersBundle.couriers.containsKey(orderBundle.getOrder_head().getCourier_code()))
                    {
                         Courier courier = ordersBundle.couriers.get(orderBundle.getOrder_head().getCourier_code());
                        payload.put("carrier", courier.getCode().equals("") ? courier.getName(): courier.getCode());
                    }
                    else
                    {
                        payload.put("carrier", orderBundle.getOrder_head().getCourier_code());
                    }
                    payload.put("status", 1);
                    // One resource path per order row, built from the row's transaction_id (the
                    // marketplace item id set by fillOrderRow); rows with ids 7 and 8 give
                    // /v1/order_item/7/ and /v1/order_item/8/.
                    String[] order_items = new String[orderBundle.getOrder_rows().size()];
                    for (int i = 0; i < orderBundle.getOrder_rows().size(); i++)
                    {
                        order_items[i] = "/v1/order_item/" + orderBundle.getOrder_rows().get(i).getTransaction_id() + "/";
                    }
                    payload.put("order_items", order_items);
                    payload.put("tracking_number", orderBundle.getOrder_head().getTracking());
                    response = rest("package_tracking", null, payload, "POST");
                    // The request and response are kept on the order head through the inherited
                    // save helpers.
                    this.saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), payload);
                    this.saveOrderHeadStatusPayloadResponse(orderBundle.getOrder_head(), response);

                }
                catch (Exception ex)
                {
                    // The error is appended after a newline to the order's existing status
                    // message, so text from earlier steps is kept.
                    String msg = orderBundle.getOrder_head().getStatus_message();
                    msg += msg.isEmpty() ? "" : "\n";
                    msg += "setOrdersShipment error: " + ex.getMessage();
                    if (ex instanceof MarketplaceException)
                    {
                        msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                    }
                    orderBundle.getOrder_head().setStatus_message(msg);
                }
            }
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "setOrdersShipment", ex);
        }
        return ret;
    }


    /**
     * Cancels each order with a POST to merchant_order/<code>/cancel that has no body, and records
     * per-order failures in status_message the same way acceptance does.
     */
    @Override
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        OrdersBundle ret = ordersBundle;

        try
        {

            for (OrderBundle orderBundle : ordersBundle.getOrderBundles())
            {

                try
                {

                    // Send Pixplace "cancelled" request
                    rest("merchant_order/" + orderBundle.getOrder_head().getCode() + "/cancel", null, null, "POST");
                }
                catch (Exception ex)
                {
                    String msg = "setOrdersCancellation error: " + ex.getMessage();
                    if (ex instanceof MarketplaceException)
                    {
                        msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                    }
                    orderBundle.getOrder_head().setStatus_message(msg);
                }
            }
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "setOrdersCancellation", ex);
        }
        return ret;
    }


    /**
     * Not supported: the call is reported through exception(...) with MP_APP_ERROR, and the input
     * bundle is returned if control comes back.
     */
    @Override
    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        this.exception("MP_APP_ERROR", "setOrdersPaymentCancellation", "Not supported");
        return ordersBundle;
    }


    /**
     * Feedback retrieval does nothing for this marketplace; the input is returned unchanged.
     */
    @Override
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception
    {
        return ordersBundle;
    }


    //----------------------------------------------------------------------------------------
    // Marketplace categories managing: overridden methods
    //----------------------------------------------------------------------------------------

    @Override
    public List<Channel_category> getChannelCategories()
    {
        // Builds the category list in two passes. The first fetches all pages and collects active
        // categories, with id, level and parent taken from parent_ids_tree. The second builds
        // readable path names once every category is indexed by id, because a parent may arrive on
        // a later page than its child. The final list contains the whole set twice, once under
        // each of two synthetic root branches.
        List<Channel_category> ret = new ArrayList<>();
        List<Channel_category> halfRet = new ArrayList<>();
        // Index from category id to its entry, which the second pass uses to turn ancestor ids
        // into names.
        HashMap<String, Channel_category> path_names = new HashMap<String, Channel_category>();

        try
        {
            Integer offset = 0;
            Integer currChunk;
            JSONObject response;
            JSONArray pixplaceCategories;
            JSONObject pixplaceCategory;
            JSONObject params = new JSONObject();
            // Categories are requested 1000 per page, while orders and messages use 100.
            params.put("limit", 1000);
            do {
                params.put("offset", offset.toString());
                response = rest("application_category", params);
                pixplaceCategories = response.getJSONArray("objects");
                currChunk = pixplaceCategories.length();
                for (int i = 0; i < currChunk; i++)
                {
                    pixplaceCategory = pixplaceCategories.getJSONObject(i);


                    // Only categories with status 1 are kept. A skipped category is not indexed,
                    // so any child below it gets placeholder text in its path name.
                    if (pixplaceCategory.getInt("status") == 1)
                    {
                        Channel_category srChannel_category = new Channel_category();
                        srChannel_category.setChannel(this.credentialBundle.channel.getId());
                        srChannel_category.setCategory_id(pixplaceCategory.get("id").toString());
                        srChannel_category.setName(pixplaceCategory.getString("name"));

                        // is_leaf is 1 exactly when children_count is 0, and 0 otherwise.
                        srChannel_category.setIs_leaf((pixplaceCategory.getInt("children_count") == 0) ? 1 : 0);

                        // parent_ids_tree is a JSON array text such as [1,5,9]; removing the
                        // brackets and turning commas into catIdPathSep gives "1", sep, "5", sep,
                        // "9". It is assumed to end with the category's own id, and the element
                        // before it is taken as parent_id.
                        String path_id = pixplaceCategory.getJSONArray("parent_ids_tree").toString();
                        path_id = path_id.replace("[", "");
                        path_id = path_id.replace("]", "");
                        path_id = path_id.replace(",", catIdPathSep);
                        srChannel_category.setPath_id(path_id);
                        String[] pathElems = path_id.split(catIdPathSep);
                        // The level equals the number of ids in the tree, so a top-level category
                        // [4] has level 1 and no parent_id.
                        srChannel_category.setCategory_level(pathElems.length);
                        if (pathElems.length > 1)
                        {
                            srChannel_category.setParent_id(pathElems[pathElems.length - 2]);
                        }
                        path_names.put(srChannel_category.getCategory_id(), srChannel_category);
                        halfRet.add(srChannel_category);
                    }
                }
                offset += currChunk;
            } while (!response.getJSONObject("meta").isNull("next"));

            String path_name;
            for (Channel_category srChannel_category : halfRet)
            {
                // Every element except the last, which is the category itself, is looked up by id.
                // For path_id 1,5,9 this gives name(1), separator, name(5), separator, and then
                // the category's own name.
                String[] pathElems = srChannel_category.getPath_id().split(catIdPathSep);
                path_name = "";
                for (int i = 0; i < pathElems.length - 1; i++)
                {
                    if (path_names.containsKey(pathElems[i]))
                    {
                        path_name += path_names.get(pathElems[i]).getName() + catNamePathSep;
                    }
                    else
                    {
                        // An ancestor that cannot be found gets fixed placeholder text ending in
                        // '>' instead of catNamePathSep.
                        path_name += "???? categoria non trovata ????>";
                    }
                }
                srChannel_category.setPath_name(path_name + srChannel_category.getName());
            }

            // Both branches are built from the same list; getCategoryTreeMainBranch copies every
            // entry, so the two branches do not share objects.
            ret.addAll(this.getCategoryTreeMainBranch(halfRet, MP_1ST_CATEGORY_TREE_ID, MP_1ST_CATEGORY_TREE_NAME));
            ret.addAll(this.getCategoryTreeMainBranch(halfRet, MP_2ND_CATEGORY_TREE_ID, MP_2ND_CATEGORY_TREE_NAME));

        }
        catch (Exception ex)
        {
            // Unlike the other download methods, this one always wraps a failure in a new
            // MarketplaceException and throws it, so no partial list is returned.
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getChannelCategories", "", ex);
        }
        return ret;
    }


    /**
     * Reads the merchant inbox page by page and keeps only messages whose sent_at lies between
     * fromDate and toDate, with both ends included. The filter runs on the client, so every inbox
     * page is fetched whatever the range is. Both dates must be non-null, since getTime is read
     * from them for each message.
     */
    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception
    {
        List<Shop_message> ret = new ArrayList<>();

        try
        {
            Integer offset = 0;
            Integer currChunk;
            JSONObject response;
            JSONArray pixplaceMessages;
            JSONObject pixplaceMessage;
            JSONObject params = new JSONObject();
            params.put("limit", 100);
            do {
                params.put("offset", offset.toString());
                response = rest("merchant/" + this.credentialBundle.getCredential().getMerchant_id() + "/inbox", params);
                pixplaceMessages = response.getJSONArray("objects");
                currChunk = pixplaceMessages.length();
                // Bounded by the page length, the same value as currChunk, which also sets the
                // offset step.
                for (int i = 0; i < pixplaceMessages.length(); i++)
                {
                    pixplaceMessage = pixplaceMessages.getJSONObject(i);

                    Date sent_at = MpUtils.string2Date(pixplaceMessage.getString("sent_at"));
                    if (sent_at.getTime() >= fromDate.getTime() && sent_at.getTime() <= toDate.getTime())
                     {
                        Shop_message srMessage = new Shop_message();
                        srMessage.setMessage_id(pixplaceMessage.get("id").toString());
                        srMessage.setMessage_date(MpUtils.string2Date(pixplaceMessage.getString("sent_at")));
                        srMessage.setIs_read(pixplaceMessage.getString("status").equals("read")?1:0);
                        srMessage.setMessage(pixplaceMessage.getString("body"));
                        srMessage.setSubject(pixplaceMessage.getString("subject"));
                        srMessage.setFrom_name(pixplaceMessage.getString("from_display_name"));
                        srMessage.setTo_name(pixplaceMessage.getString("to_display_name"));
                        // get().toString() is used rather than getString, so a JSON null for
                        // from_email is stored as the text "null" instead of throwing.
                        srMessage.setFrom_email(pixplaceMessage.get("from_email").toString());
                        // order is optional: when a message has no order, or the order has no id,
                        // this line throws and the empty catch leaves order_code unset.
                        try
                        {
                            srMessage.setOrder_code(pixplaceMessage.getJSONObject("order").get("id").toString());
                        }
                        catch (Exception ex)
                        {
                        }
                        // Extra details go into a small JSON document indented by 4 spaces. It
                        // holds from_resource_uri only when that field is non-empty; otherwise it
                        // serialises as {}.
                        JSONObject message_info = new JSONObject();
                        if (!MpUtils.getStringIfSet(pixplaceMessage, "from_resource_uri").isEmpty()) message_info.put("from_resource_uri", pixplaceMessage.getString("from_resource_uri"));
                        srMessage.setMessage_info(message_info.toString(4));

                         ret.add(srMessage);
                    }
                }
                offset += currChunk;
            } while (!response.getJSONObject("meta").isNull("next"));
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "getMessages", ex);
        }
        return ret;
    }




    //----------------------------------------------------------------------------------------
    // Order items infos: overridden methods
    //----------------------------------------------------------------------------------------

    @Override
    public OrdersBundle getOrdersItemsInfos(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception
    {
        // Makes one product request per order row, filtered by the row's product_id, and takes the
        // first of the product's application_categories. If the response has no objects, or the
        // first product has no categories, the row gets MP_EMPTY_CATEGORY_ID. Errors are not
        // caught here, so a failing request reaches the caller, whose call to this method sits
        // outside its own try block.
        for (OrderBundle orderBundle : ordersBundle.orderBundles)
        {
            for (Order_row order_row : orderBundle.getOrder_rows())
            {
                JSONObject params = new JSONObject();
                params.put("id", order_row.getProduct_id());
                JSONObject response = rest("product", params);
                if (response.has("objects") && response.getJSONArray("objects").length() > 0
                        && response.getJSONArray("objects").getJSONObject(0).has("application_categories")
                        && response.getJSONArray("objects").getJSONObject(0).getJSONArray("application_categories").length() > 0)
                {
                    JSONObject cate = response.getJSONArray("objects").getJSONObject(0).getJSONArray("application_categories").getJSONObject(0);
                    order_row.setCategory_id(MpUtils.getStringIfSet(cate,"id"));
                    order_row.setCategory_name(MpUtils.getStringIfSet(cate,"name"));
                }
                else
                {
                    order_row.setCategory_id(MP_EMPTY_CATEGORY_ID);
                }
            }
        }
        return ordersBundle;
    }


    //----------------------------------------------------------------------------------------
    // Uneditable properties & listings managing
    //----------------------------------------------------------------------------------------

    static public List<String> getUneditableProperties(String className)
    {
        // Returns the field names to be treated as not editable for the given simple class name.
        // These are mostly values imported from the marketplace. Any other class name gets an
        // empty list.
        List<String> ret = new ArrayList<>();

        if (className.equals(Order_head.class.getSimpleName()))
        {
            ret.add("price");
            ret.add("price_discount_markup");
            ret.add("shipping_price");
            ret.add("code");
            ret.add("date_order");

            ret.add("buyer_address1");
            ret.add("buyer_address2");
            ret.add("buyer_zip");
            ret.add("buyer_city");
            ret.add("buyer_country");
            ret.add("buyer_phone");
            ret.add("buyer_fiscal_code");
            ret.add("buyer_vat");
            ret.add("buyer_email");
            ret.add("buyer_name");

            ret.add("buyer_address1_dd");
            ret.add("buyer_address2_dd");
            ret.add("buyer_zip_dd");
            ret.add("buyer_city_dd");
            ret.add("buyer_country_dd");
            ret.add("buyer_phone_dd");

            ret.add("buyer_user_id");
            ret.add("currency");

            ret.add("status");
        }

        else if (className.equals(Order_row.class.getSimpleName()))
        {
            ret.add("price");
            ret.add("price_total");
            ret.add("price_discount_markup");
            ret.add("vat_perc");
            ret.add("shipping_price");
            ret.add("product_id");
            ret.add("transaction_id");
            ret.add("image_url");
            ret.add("title");
            ret.add("sku");
            ret.add("shipping_code");
        }

        else if (className.equals(Channel_category.class.getSimpleName()))
        {
            ret.add("channel");
            ret.add("category_id");
            ret.add("category_level");
            ret.add("name");
            ret.add("is_leaf");
            ret.add("parent_id");
            ret.add("path_id");
        }

        else if (className.equals(Shop_message.class.getSimpleName()))
        {
            ret.add("message_id");
            ret.add("is_read");
            ret.add("message");
            ret.add("subject");
            ret.add("from_name");
            ret.add("to_name");
            ret.add("from_email");
            ret.add("order_code");
            ret.add("message_info");
        }


        return ret;
    }


    /**
     * In async mode, each call returns one page of up to 100 active offers and keeps the paging
     * cursor as JSON {offset, hasNext} in systemBundle's async session data. Empty session data
     * means start from the beginning, and it is written back as empty after the last page. In sync
     * mode, all pages are collected in one call. The channels argument is not read.
     */
    @Override
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception
    {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);


        if (this.asyncMode)
        {
            // First call of a session: the cursor is seeded at offset 0. hasNext starts false, but
            // getListingsPage overwrites it from the response.
            if (systemBundle.getAsyncSessionData().isEmpty())
            {
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("offset", 0);
                asyncSessionData.put("hasNext", false);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }
            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());

            // getListingsPage advances offset and sets hasNext inside asyncSessionData, which is
            // then stored back; after the first page of 250 offers, the stored data is offset 100
            // and hasNext true.
            ret.setListingBundles(this.getListingsPage(asyncSessionData));
            if (asyncSessionData.getBoolean("hasNext"))
            {
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }
            else
            {
                // Clearing the data tells the caller the download is complete, and the next call
                // starts again at offset 0.
                systemBundle.setAsyncSessionData("");  // last page
            }
        }
        else
        {
            JSONObject asyncSessionData = new JSONObject();
            asyncSessionData.put("offset", 0);
            asyncSessionData.put("hasNext", false);
            // Sync mode uses a local cursor object; the loop ends on the first page whose
            // meta.next is null.
            do
            {
                ret.getListingBundles().addAll(this.getListingsPage(asyncSessionData));
            }
            while (asyncSessionData.getBoolean("hasNext"));
        }
        return ret;
    }


    /**
     * Uses the same paging as getListings, but each page goes through fillProductInfo, which makes
     * one product request per listing on worker threads and blocks until they finish.
     * setSupportsPartialResults(true) is set only on the first async call of a session.
     */
    @Override
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception
    {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);

        if (this.asyncMode)
        {
            if (systemBundle.getAsyncSessionData().isEmpty())
            {
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("offset", 0);
                asyncSessionData.put("hasNext", false);
                systemBundle.setSupportsPartialResults(true);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }
            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
            List<ListingBundle> result = this.getListingsPage(asyncSessionData);
            ret.getListingBundles().addAll(this.fillProductInfo(result));
            if (asyncSessionData.getBoolean("hasNext"))
            {
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }
            else
            {
                systemBundle.setAsyncSessionData("");  // last page
            }
        }
        else
        {
            JSONObject asyncSessionData = new JSONObject();
            asyncSessionData.put("offset", 0);
            asyncSessionData.put("hasNext", false);
            do
            {
                List<ListingBundle> result = this.getListingsPage(asyncSessionData);
                ret.getListingBundles().addAll(this.fillProductInfo(result));
            }
            while (asyncSessionData.getBoolean("hasNext"));
        }
        return ret;
    }


    @Override
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception
    {
        // Listing updates only run asynchronously across repeated calls that share a systemBundle.
        // Without a systemBundle there is nowhere to keep the session marker, so this case is
        // reported together with synchronous mode.
        if (!this.asyncMode || systemBundle == null)
        {
            this.exception("MP_APP_ERROR", "setListingsActions", "Synchronous call not supported");
        }
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);

        try
        {
            // The first call, with empty session data, marks the session as started, returns at
            // once the listings that fail the pre-checks, and starts workers on the rest. Later
            // calls return every listing the workers have set to pending and change it to done, so
            // each listing is reported only once.
            if (systemBundle.getAsyncSessionData().isEmpty())
            {
                // first usage: start threads and release immediately
                systemBundle.setSupportsPartialResults(true);
                // Any non-empty value marks the session as started; later calls only test whether
                // it is empty.
                systemBundle.setAsyncSessionData("isThreadRunning");

                // fill cache with eventual fatal error
                ret = this.avoidFatalOnSetListings(listingsBundle);

                // Invoke the thread
                Runnable myThread = this.listingsActionThreadDefine();
                // Starts the threads and returns without waiting for them.
                this.listingsActionThreadStart(myThread, listingsBundle);
            }
            else
            {
                // threads started: supports partial results!
                for (ListingBundle listingBundle : listingsBundle.getListingBundles())
                {
                    // Workers set status pending in their finally block, so a listing is picked up
                    // here whether its update succeeded, failed or was skipped.
                    if (listingBundle.getListing().getStatus().equals("pending"))
                    {
                        listingBundle.getListing().setStatus("done");
                        ret.getListingBundles().add(listingBundle);
                    }
                }
                // Each worker removes its own entry when it finishes, so an empty map means no
                // chunk is still running.
                if (this.threadsData.isEmpty())
                {
                    systemBundle.setAsyncSessionData("");  // all the job done
                }
            }
        }
        catch (Exception ex)
        {
            this.exception("MP_SYS_ERROR", "setListingsActions", ex);
        }
        return ret;
    }

    //----------------------------------------------------------------------------------------
    // URL rest management
    //----------------------------------------------------------------------------------------

    private JSONObject rest(String endpoint) throws Exception
    {
        // Convenience overloads: a missing argument defaults to null (no query filters, no body,
        // GET), and every request starts with retry counter 0.
        return rest(endpoint, null, null, null, 0);
    }

    private JSONObject rest(String endpoint, JSONObject params) throws Exception
    {
        return rest(endpoint, params, null, null, 0);
    }

    private JSONObject rest(String endpoint, JSONObject params, JSONObject payload) throws Exception
    {
        return rest(endpoint, params, payload, null, 0);
    }

    private JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method) throws Exception
    {
        return rest(endpoint, params, payload, method, 0);
    }

    /**
     * Sends one HTTP request and parses the JSON reply. The URL is apiServer/endpoint/, then
     * params as URL-encoded query pairs, then the merchant and application pairs, which are always
     * last; endpoint product with params {gtin: 123} gives
     * .../product/?gtin=123&merchant=M&application=A. On HTTP 429 it sleeps and retries; any other
     * non-2xx status goes to exception(...) with the server's error text.
     */
    private JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method, Integer retryCounter) throws Exception
    {
        JSONObject ret = null;

        String sUrl = this.apiServer + "/" + endpoint + "/";
        String qoe = "?";
        if (params != null)
        {
            // Pair order follows params.names(), which JSONObject does not promise to match
            // insertion order. Values are converted with toString, so a limit of 100 is sent as
            // "100".
            for (int i = 0; i < params.length(); i++)
            {
                String paramName = params.names().getString(i);
                sUrl += qoe + paramName + "=" + URLEncoder.encode(params.get(paramName).toString(), StandardCharsets.UTF_8.name());
                qoe = "&";
            }
        }
        // qoe is '?' when no params were added and '&' otherwise, so the fixed pairs always join
        // the query string correctly.
        sUrl += qoe + "merchant=" + this.credentialBundle.getCredential().getMerchant_id() + "&application=" + this.applicationId;
        URL url = new URL(sUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();


        // Both timeouts come from inherited fields; HttpURLConnection reads them in milliseconds.
        conn.setConnectTimeout(this.connectionTimeout);
        conn.setReadTimeout(this.communicationTimeout);

        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply falls into the non-2xx error branch below.
        conn.setInstanceFollowRedirects(false);

        // The stored token is sent unchanged as the Authorization header value; no scheme prefix
        // is added here.
        conn.setRequestProperty("Authorization", this.credentialBundle.getCredential().getToken());
        conn.setRequestProperty("Accept-Language", this.credentialBundle.getChannel().getLang());
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");


        // HttpURLConnection rejects PATCH as a request method, so PATCH is sent as POST with the
        // X-HTTP-Method-Override header. Other methods are used as given, and null means GET.
        if (method == null)
        {
            conn.setRequestMethod("GET");
        }
        else if (method.equalsIgnoreCase("PATCH"))
        {
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            conn.setRequestMethod("POST");
        }
        else
        {
            conn.setRequestMethod(method);
        }

        // Content-Length is the count of UTF-8 bytes, not characters, so text with accented
        // letters is measured correctly.
        if (payload != null)
        {
            byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);

            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
            conn.getOutputStream().write(postData);
        }

        // getResponseCode sends the request and waits for the status. Retry counters 0 to 4 allow
        // a retry, so at most six requests are made, and a sixth 429 is handled like any other
        // error below. Each wait lasts a random 0 to 60 seconds.
        if (conn.getResponseCode() == 429 && retryCounter < 5)
        {
            // TOO MANY requests ==> wait from 0 to 60 secs and retry
            Thread.sleep(Double.valueOf(Math.random() * 60 * 1000).longValue());
            // The pre-increment passes the raised counter to the recursive call, which rebuilds
            // and resends the whole request, body included.
            return this.rest(endpoint, params, payload, method, ++retryCounter);
        }

        // Any status outside 200..299, including a 3xx or a 429 after the retries run out, is
        // reported with the HTTP error message.
        if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299)
        {
            exception("MP_SYS_ERROR", "rest", "Failed : HTTP error code : " + MpUtils.getHttpErrorMessage(conn));
        }

        String buffer = MpUtils.getHttpResponseMessage(conn);
        // An empty body becomes an empty JSONObject, so a normal return never yields null; a body
        // that is not JSON makes the JSONObject constructor throw.
        ret = (buffer.isEmpty() ? new JSONObject() : new JSONObject(buffer));

        return ret;
    }



    //----------------------------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------------------------

    private OrderBundle fillOrder(JSONObject pixplaceOrder) throws Exception
    {
        String status = "";
        // Maps one marketplace order to an OrderBundle, or returns null for an order that must not
        // be imported. The status code lives in the nested order object; an empty status, or one
        // of 15, 30, 1500 or 3000, causes the order to be skipped.
        status = MpUtils.getStringIfSet(MpUtils.getObjIfSet(pixplaceOrder, "order"), "status");
        if (status.isEmpty() || status.equals("15") || status.equals("30") || status.equals("1500") || status.equals("3000"))
        {
            // junk order: don't load.
            return null;
        }

        // fill order head
        Order_head srOrderHead = new Order_head();
        // Head amounts are taken from the VAT-included fields.
        srOrderHead.setPrice(MpUtils.getDoubleIfSet(pixplaceOrder, "amount_vat_included"));
        // The discount is stored negated, so a discount of 5.0 becomes -5.0 in
        // price_discount_markup.
        srOrderHead.setPrice_discount_markup(MpUtils.getDoubleIfSet(pixplaceOrder, "app_discount_amount_vat_included") * -1d);
        srOrderHead.setShipping_price(MpUtils.getDoubleIfSet(pixplaceOrder, "shipping_vat_included"));
        // getInt requires a numeric id; its text becomes the order code that every later
        // merchant_order/<code> call uses.
        srOrderHead.setCode(String.valueOf(pixplaceOrder.getInt("id")));
        // The nested order object exists here, because an empty status would already have returned
        // null.
        srOrderHead.setDate_order(MpUtils.getDateIfSet(pixplaceOrder.getJSONObject("order"), "created_on"));

        JSONObject billing_address = MpUtils.getObjIfSet(pixplaceOrder, "billing_address", null);
        if (!MpUtils.isNull(billing_address))
        {
            srOrderHead.setBuyer_address1(MpUtils.getStringIfSet(billing_address, "address"));
            srOrderHead.setBuyer_address2(MpUtils.getStringIfSet(billing_address, "address2"));
            srOrderHead.setBuyer_city(MpUtils.getStringIfSet(billing_address, "city"));
            srOrderHead.setBuyer_country(MpUtils.getStringIfSet(MpUtils.getObjIfSet(billing_address, "country"), "code"));
            // The buyer name is last name, a space, then first name.
            srOrderHead.setBuyer_name(MpUtils.getStringIfSet(billing_address, "last_name") + " " + MpUtils.getStringIfSet(billing_address, "first_name"));
            srOrderHead.setBuyer_zip(MpUtils.getStringIfSet(billing_address, "zip_code"));
            srOrderHead.setBuyer_phone(MpUtils.getStringIfSet(billing_address, "phone"));
            srOrderHead.setBuyer_fiscal_code(MpUtils.getStringIfSet(billing_address, "fiscal_number"));

            // Force buyer_fiscal_code/vat rule if needed
            if (srOrderHead.getBuyer_fiscal_code().length() <= 11)
            {
                // A value of 11 characters or fewer is moved to buyer_vat and the fiscal code is
                // cleared. An 11-digit value becomes the VAT number, while a 16-character code
                // stays as the fiscal code. An empty value also takes this branch and leaves both
                // fields empty.
                srOrderHead.setBuyer_vat(srOrderHead.getBuyer_fiscal_code());
                srOrderHead.setBuyer_fiscal_code("");
            }
        }

        JSONObject shipping_address = MpUtils.getObjIfSet(pixplaceOrder, "shipping_address", null);
        if (!MpUtils.isNull(shipping_address))
        {
            // The shipping address fills the _dd fields the same way billing fills its fields,
            // without the fiscal code handling.
            srOrderHead.setBuyer_address1_dd(MpUtils.getStringIfSet(shipping_address, "address"));
            srOrderHead.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping_address, "address2"));
            srOrderHead.setBuyer_city_dd(MpUtils.getStringIfSet(shipping_address, "city"));
            srOrderHead.setBuyer_country_dd(MpUtils.getStringIfSet(MpUtils.getObjIfSet(shipping_address, "country"), "code"));
            srOrderHead.setBuyer_name_dd(MpUtils.getStringIfSet(shipping_address, "last_name") + " " + MpUtils.getStringIfSet(shipping_address, "first_name"));
            srOrderHead.setBuyer_zip_dd(MpUtils.getStringIfSet(shipping_address, "zip_code"));
            srOrderHead.setBuyer_phone_dd(MpUtils.getStringIfSet(shipping_address, "phone"));
        }

        JSONObject user = MpUtils.getObjIfSet(pixplaceOrder, "user", null);
        if (!MpUtils.isNull(user))
        {
            srOrderHead.setBuyer_user_id(MpUtils.getStringIfSet(user, "username"));
            srOrderHead.setBuyer_email(MpUtils.getEmailIfSet(user, "email"));
        }

        // Currency falls back to the channel currency when the order has no currency code.
        srOrderHead.setCurrency(MpUtils.getStringIfSet(MpUtils.getObjIfSet(pixplaceOrder, "currency"), "code", this.credentialBundle.getChannel().getCurrency()));
        srOrderHead.setMarketplace_country(this.credentialBundle.channel.getCountry());

        // Status mapping: the received-type codes become standby, 80 becomes accepted, and 90 to
        // 110 become sent. Each of these sets date_payment to the import time, not to a date from
        // the marketplace. Any other code that was not skipped becomes cancelled and leaves
        // date_payment unset.
        switch (status)
        {

            case "0":  // order received
            case "27":
            case "65":
            case "50":
            case "60":
            case "70":
                srOrderHead.setDate_payment(new Date());
                srOrderHead.setStatus("standby");
                break;

            case "80":  // order accepted
                srOrderHead.setDate_payment(new Date());
                srOrderHead.setStatus("accepted");
                break;

            case "90":  // order shipped
            case "100":
            case "110":
                srOrderHead.setDate_payment(new Date());
                srOrderHead.setStatus("sent");
                break;

            default:   // cancelled for any reason
                srOrderHead.setStatus("cancelled");
                break;
        }


        // Create the orderBundle
        OrderBundle orderBundle = new OrderBundle();
        orderBundle.setOrder_head(srOrderHead);
        orderBundle.setOrder_rows(new ArrayList<Order_row>());


        // Fill order rows
        JSONArray rows = MpUtils.getArrayIfSet(pixplaceOrder, "items");
        for (int i = 0; i < rows.length(); i++)
        {
            orderBundle.getOrder_rows().add(fillOrderRow(rows.getJSONObject(i)));
        }
        // The head's shipping code is copied from the first row.
        srOrderHead.setShipping_code(orderBundle.getOrder_rows().get(0).getShipping_code());
        // The raw order JSON is stored on the head through the inherited helper.
        this.saveOrderHeadPayloadResponse(srOrderHead, pixplaceOrder);

        return orderBundle;
    }


    private Order_row fillOrderRow(JSONObject pixplaceRow) throws Exception
    {
        // Builds one row per marketplace item. Quantity is fixed at 1, and price and price_total
        // both take the item's VAT-included amount.
        Order_row srOrderRow = new Order_row();
        srOrderRow.setPrice(MpUtils.getDoubleIfSet(pixplaceRow, "amount_vat_included"));
        srOrderRow.setPrice_total(MpUtils.getDoubleIfSet(pixplaceRow, "amount_vat_included"));
        // As on the head, the discount is negated.
        srOrderRow.setPrice_discount_markup(MpUtils.getDoubleIfSet(pixplaceRow, "discount_amount_vat_included") * -1d);
        Double price_novat = MpUtils.getDoubleIfSet(pixplaceRow, "price_novat");
        // VAT is stored as a fraction worked out from amounts: vat 22.0 on price_novat 100.0 gives
        // 0.22. When price_novat is 0 or missing, the division is skipped and vat_perc keeps its
        // default.
        if (price_novat > 0)
        {
            Double vat = MpUtils.getDoubleIfSet(pixplaceRow, "vat");
            srOrderRow.setVat_perc(vat / price_novat);
        }
        srOrderRow.setShipping_price(MpUtils.getDoubleIfSet(pixplaceRow, "shipping"));
        srOrderRow.setProduct_id(MpUtils.getStringIfSet(pixplaceRow, "product_id"));
        // transaction_id holds the item id; setOrdersShipment and setOrdersRefund use it to
        // address order items.
        srOrderRow.setTransaction_id(MpUtils.getStringIfSet(pixplaceRow, "id"));
        srOrderRow.setImage_url(MpUtils.getStringIfSet(pixplaceRow, "item_image_url"));
        srOrderRow.setTitle(MpUtils.getStringIfSet(pixplaceRow, "name"));
        srOrderRow.setSku(MpUtils.getStringIfSet(pixplaceRow, "sku"));
        // shipping_code takes the item's shipping_speed, and the order head copies it from the
        // first row.
        srOrderRow.setShipping_code(MpUtils.getStringIfSet(pixplaceRow, "shipping_speed"));
        srOrderRow.setImage_url(MpUtils.getStringIfSet(pixplaceRow, "item_image_url"));
        srOrderRow.setQuantity(1);
        return srOrderRow;
    }


    private List<Channel_category> getCategoryTreeMainBranch(List<Channel_category> channel_categoryList, String firstItemId, String firstItemName)
    {
        // Returns a new list that starts with a synthetic root (level 0, not a leaf, path equal to
        // its own id and name), followed by a copy of every category with the root put in front of
        // both paths; path_id 1<sep>5 under root R becomes R<sep>1<sep>5. Levels and parent ids
        // are copied unchanged, so a top-level category keeps level 1 and has no parent_id
        // pointing at the root.
        List<Channel_category> ret = new ArrayList<>();

        // prepare and add first item
        Channel_category channel_category = new Channel_category();
        channel_category.setChannel(this.credentialBundle.channel.getId());
        channel_category.setCategory_id(firstItemId);
        channel_category.setName(firstItemName);
        channel_category.setIs_leaf(0);
        channel_category.setPath_id(firstItemId);
        channel_category.setPath_name(firstItemName);
        channel_category.setCategory_level(0);
        ret.add(channel_category);

        // add list items
        for (Channel_category channel_category_sub: channel_categoryList)
        {
            Channel_category channel_category_sub_cloned = new Channel_category();
            channel_category_sub_cloned.setChannel(this.credentialBundle.channel.getId());
            channel_category_sub_cloned.setCategory_id(channel_category_sub.getCategory_id());
            channel_category_sub_cloned.setName(channel_category_sub.getName());
            channel_category_sub_cloned.setIs_leaf(channel_category_sub.getIs_leaf());
            channel_category_sub_cloned.setCategory_level(channel_category_sub.getCategory_level());
            channel_category_sub_cloned.setParent_id(channel_category_sub.getParent_id());
            channel_category_sub_cloned.setPath_id(firstItemId + catIdPathSep + channel_category_sub.getPath_id());
            channel_category_sub_cloned.setPath_name(firstItemName +  catNamePathSep + channel_category_sub.getPath_name());
            ret.add(channel_category_sub_cloned);
        }
        return ret;
    }

    public OrdersBundle setOrdersRefund(OrdersBundle ordersBundle) throws Exception
    {
        // Requests a return for every row of each order with a POST to
        // merchant_order/<code>/return. The payload holds the rows' transaction ids as integers
        // and return_type 2. Per-order API failures are written to status_message, and the same
        // bundle is returned.
        OrdersBundle ret = ordersBundle;

        try
        {

            for (OrderBundle orderBundle : ordersBundle.getOrderBundles())
            {
                JSONObject payload = new JSONObject();
                Integer[] order_items = new Integer[orderBundle.getOrder_rows().size()];
                for (int i = 0; i < orderBundle.getOrder_rows().size(); i++)
                {
                    // parseInt runs outside the per-order try, so a non-numeric transaction id
                    // escapes to the outer catch and the orders after it are not sent.
                    order_items[i] = Integer.parseInt(orderBundle.getOrder_rows().get(i).getTransaction_id());
                }
                payload.put("order_items", order_items);
                payload.put("return_type", 2);


                try
                {

                    // Send Pixplace "return" request
                    rest("merchant_order/" + orderBundle.getOrder_head().getCode() + "/return", null, payload, "POST");
                }
                catch (Exception ex)
                {
                    String msg = "setOrdersRefund error: " + ex.getMessage();
                    if (ex instanceof MarketplaceException)
                    {
                        msg += "\n" + ((MarketplaceException) ex).getOriginalMessage();
                    }
                    orderBundle.getOrder_head().setStatus_message(msg);
                }
            }
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "setOrdersRefund", ex);
        }
        return ret;
    }

    private List<ListingBundle> getListingsPage(JSONObject asyncSessionData) throws Exception
    {
        // Fetches one page of up to 100 active offers starting at asyncSessionData's offset and
        // maps each one to a ListingBundle with status done. It then writes the advanced offset,
        // and whether meta.next is set, back into asyncSessionData, and callers read hasNext from
        // that same object to decide whether to go on.
        List<ListingBundle> ret = new ArrayList<>();
        try
        {
            JSONObject params = new JSONObject();
            params.put("status", "active");
            params.put("limit", 100);
            params.put("offset", asyncSessionData.getInt("offset"));
            JSONObject response = rest("productoffer", params);
            JSONArray mpOffers = response.getJSONArray("objects");
            Integer currChunk = mpOffers.length();
            for (int i = 0; i < currChunk; i++)
            {
                JSONObject mpOffer = mpOffers.getJSONObject(i);
                ListingBundle listingBundle = new ListingBundle();
                listingBundle.init();
                Listing listing = listingBundle.getListing();
                Product product = listingBundle.getProduct();
                ShippingSetting shippingSetting = listingBundle.getShippingSetting();
                List<ProductVariation> productVariations = listingBundle.getProductVariations();


                // Load shipping informations from JSON listing object
                ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
                // Each listing gets exactly one shipping detail, appended to the details of the
                // freshly initialised bundle.
                shippingSetting.getDetails().add(shippingSettingDetail);
                if (mpOffer.has("carrier"))
                {
                    // The shipping code prefers the carrier name; shipping_info is used only when
                    // that is empty.
                    shippingSettingDetail.setShipping_code(MpUtils.getStringIfSet(mpOffer.getJSONObject("carrier"), "name"));
                }

                // Load listing/product informations from JSON listing object
                listing.setChannel_condition(mpOffer.getString("condition_display"));
                // The getString and getDouble calls here require their field. A missing field
                // throws out of the loop to the method's catch, so later offers on the page are
                // not mapped and offset is not advanced.
                product.setUrl_image1(mpOffer.getString("default_image"));
                // delay_before_shipping is read as a double and truncated to an int.
                product.setDelivery_days(MpUtils.getDoubleIfSet(mpOffer, "delay_before_shipping").intValue());
                // delivery_time is divided by 24 with integer division, so 72 gives 3 days and 30
                // gives 1.
                shippingSettingDetail.setDelivery_days(MpUtils.getIntIfSet(mpOffer, "delivery_time") / 24);
                listing.setListing_id(mpOffer.get("id").toString());
                listing.setTitle(MpUtils.getStringIfSet(mpOffer, "name"));
                listing.setPrice(mpOffer.getDouble("price"));
                product.setFupid(MpUtils.getStringIfSet(mpOffer.getJSONObject("product"), "id"));
                product.setTitle(MpUtils.getStringIfSet(mpOffer.getJSONObject("product"), "name"));
                shippingSettingDetail.setShipping_fee(MpUtils.getDoubleIfSet(mpOffer, "shipping_estimation"));
                if (shippingSettingDetail.getShipping_code().isEmpty())
                {
                    shippingSettingDetail.setShipping_code(MpUtils.getStringIfSet(mpOffer, "shipping_info"));
                }
                listing.setSku(mpOffer.get("sku").toString());
                listing.setQuantity(mpOffer.getDouble("stock"));
                listing.setVat_perc(mpOffer.getDouble("tax_rate"));
                listing.setUrl("https://www.pixmania.it/p/x-" + listing.getSku() + "?offerid=" + listing.getListing_id());

                JSONArray variations = MpUtils.getJSONArray(mpOffer, "Variations");
                for (int j = 0; j < variations.length(); j++)
                {
                    ProductVariation productVariation = new ProductVariation();
                    productVariations.add(productVariation);
                }

                // Final adjusts
                listing.setStatus("done");
                ret.add(listingBundle);
            }
            // The offset advances by the number of rows returned: starting at 200 with 37 rows, it
            // becomes 237.
            asyncSessionData.put("offset", asyncSessionData.getInt("offset") + currChunk);
            asyncSessionData.put("hasNext", !response.getJSONObject("meta").isNull("next"));
        }
        catch (Exception ex)
        {
            exception("MP_SYS_ERROR", "getListingsPage", ex);
        }
        return ret;
    }


    /**
     * Get the product actual values from Pixplace
     * NB: one single request per product
     */
    private List<ListingBundle> fillProductInfo(List<ListingBundle> listingBundles) throws Exception
    {
        // Splits the listings into chunks, starts one thread per chunk, and blocks until every
        // thread has removed its entry from threadsData. The bundles are filled in place, so the
        // returned list is the list that was passed in. An empty list returns at once.
        List<ListingBundle> ret = listingBundles;
        int outerCntr = 0;
        int totItems = listingBundles.size();

        if (totItems == 0) return ret;

        // Chunk size is size / (maxThread - 1), with a minimum of 1. With 250 listings and
        // maxThread 11 that is 25 per chunk and 10 threads; with 5 listings it is 1 per chunk and
        // 5 threads.
        int maxInChunk = totItems / (maxThread - 1);
        maxInChunk = maxInChunk == 0 ? 1 : maxInChunk;

        while (outerCntr < totItems)
        {
            int innerCntr = 0;
            List<ListingBundle> listingBundleChunk = new ArrayList<>();
            while (outerCntr < totItems && innerCntr < maxInChunk)
            {
                listingBundleChunk.add(listingBundles.get(outerCntr));
                outerCntr++;
                innerCntr++;
            }
            if (listingBundleChunk.size() > 0)
            {
                Thread thread = new Thread(this.fillProductInfoThreadDefine());
                // The chunk is stored before start, so the worker finds it under its own thread
                // id.
                this.threadsData.put(thread.getId(), listingBundleChunk);
                thread.start();
            }
        }
        Integer elapsed = 0;
        // Polls once a second; elapsed is counted in milliseconds and compared with
        // communicationTimeout.
        while (!this.threadsData.isEmpty())
        {
            Thread.sleep(1000);
            elapsed += 1000;
            if (elapsed >= this.communicationTimeout)
            {
                this.exception("MP_SYS_ERROR", "fillProductInfo", "Timeout data retrieving");
            }
        }
        return ret;
    }


    private Runnable fillProductInfoThreadDefine() throws Exception
    {
        // Each worker reads its chunk from threadsData by its own thread id. For each listing it
        // fetches product/<fupid> and fills in category, images, lowest price, brand, description,
        // EAN, id and weight. A failure on one listing only marks that listing with a warning, and
        // the loop goes on.
        Runnable myThread = new Runnable()
        {
            @Override
            public void run()
            {

                Long threadId = Thread.currentThread().getId();
                List<ListingBundle> listingBundles = (List<ListingBundle>) threadsData.get(threadId);
                for (ListingBundle listingBundle : listingBundles)
                {
                    Listing listing = listingBundle.getListing();
                    Product product = listingBundle.getProduct();
                    try
                    {
                        JSONObject mpProduct = rest("product/" + product.getFupid());

                        JSONArray allowed_variation_type = MpUtils.getJSONArray(mpProduct, "allowed_variation_type");
                        if (allowed_variation_type.length() > 0)
                        {
                        }

                        JSONArray application_categories = MpUtils.getJSONArray(mpProduct, "application_categories");
                        if (application_categories.length() > 0)
                        {
                            listing.setChannel_category(MpUtils.getStringIfSet(application_categories.getJSONObject(0), "id"));
                        }
                        // Images 1..8 set through the matching setUrl_imageN setter
                        JSONArray assigned_images = MpUtils.getJSONArray(mpProduct, "assigned_images");
                        // i runs from 1 up to the smaller of the image count and 8. With 10
                        // images, setUrl_image1 to setUrl_image8 are called and the rest are
                        // ignored; each setter is found by name through reflection.
                        for (Integer i = 1; i <= assigned_images.length() && i < 9; i++)
                        {
                            Method method = Product.class.getMethod("setUrl_image" + i.toString(), String.class);
                            method.invoke(product, MpUtils.getStringIfSet(assigned_images.getJSONObject(i - 1), "image_path"));
                        }
                        if (mpProduct.has("best_offer") && mpProduct.getJSONObject("best_offer").has("price_with_vat"))
                        {
                            listing.setLowest_price(MpUtils.getDoubleIfSet(mpProduct.getJSONObject("best_offer"), "price_with_vat"));
                        }
                        if (mpProduct.has("brand"))
                        {
                            product.setBrand(MpUtils.getStringIfSet(mpProduct.getJSONObject("brand"), "name"));
                        }
                        // This runs after the image loop, so url_image1 ends up as default_image,
                        // replacing the first assigned image.
                        product.setUrl_image1(MpUtils.getStringIfSet(mpProduct, "default_image"));
                        product.setDescription(MpUtils.getStringIfSet(mpProduct, "description"));
                        product.setEan(MpUtils.getStringIfSet(mpProduct, "gtin"));
                        product.setFupid(mpProduct.get("id").toString());
                        product.setWeight(MpUtils.getDoubleIfSet(mpProduct, "item_weight"));
                    }
                    catch(Exception ex)
                    {
                        listing.setMessage_class("warning");
                        // Marketplace errors use the API's original message; other exceptions use
                        // their plain message.
                        String msg = ex instanceof MarketplaceException ? ((MarketplaceException) ex).getOriginalMessage() : ex.getMessage();
                        listing.setMessage_content("Trouble retrieving product informations: " + msg);
                    }
                }
                // Thread done: release its data
                threadsData.remove(threadId);
            }
        };
        return myThread;
    }


    private Runnable listingsActionThreadDefine() throws Exception
    {
        // Worker for setListingsActions. For each listing in its chunk it resolves the FUPID and
        // the listing id, creating the offer when none exists. It then PATCHes the offer with
        // availability, delay, quantity, shipping cost, sku, status and currency, activates it
        // when the action is insert, and sets the public URL.
        Runnable myThread = new Runnable()
        {
            @Override
            public void run()
            {
                ListingsBundle myListingsBundle = ((ListingsBundle) threadsData.get(Thread.currentThread().getId()));
                // Prepare the loop and counters for the chunk
                int totItems = myListingsBundle.getListingBundles().size();
                for (int cntr = 0; cntr < totItems; cntr++)
                {

                    // Init
                    ListingBundle listingBundle = myListingsBundle.getListingBundles().get(cntr);
                    Listing listing = listingBundle.getListing();
                    Product product = listingBundle.getProduct();
                    ShippingSetting shippingSetting = listingBundle.getShippingSetting();


                    try
                    {
                        queryFupid(listingBundle);
                        // queryFupid records its own error on the listing. continue still runs the
                        // finally block, so a skipped listing is also marked pending.
                        if (product.getFupid().isEmpty()) continue;

                        queryListingId(listingBundle);
                        if (listing.getListing_id().isEmpty()) continue;


                        JSONObject payload = new JSONObject();
                        // Availability follows quantity: 0 or less gives out_of_stock. For close
                        // and delete actions, stock is forced to 0.0 while status is still sent as
                        // active.
                        payload.put("availability", listing.getQuantity() > 0 ? "in_stock" : "out_of_stock");
                        payload.put("delay_before_shipping", listing.getDelivery_days());
                        payload.put("condition", 0);
                        payload.put("max_order_quantity", listing.getQuantity());
                        payload.put("stock", listing.getAction().equals("close") || listing.getAction().equals("delete") ? 0.0 : listing.getQuantity());
                        // Shipping cost comes only from the first shipping detail, and is 0.0 when
                        // there is none.
                        if (shippingSetting.getDetails().isEmpty())
                        {
                            payload.put("shipping_cost_override_value", 0.0);
                        }
                        else
                        {
                            payload.put("shipping_cost_override_value", shippingSetting.getDetails().get(0).getShipping_fee());
                        }
                        payload.put("sku", listing.getSku());
                        payload.put("status", "active");
                        payload.put("currency", credentialBundle.getChannel().getCurrency());
                        // The request is saved before the call, so it is kept even when the PATCH
                        // throws.
                        saveListingPayloadRequest(listing, payload);
                        // This PATCH goes through rest's method-override path and is sent as POST.
                        JSONObject response = rest("productoffer/" + listing.getListing_id(), null, payload, "PATCH");

                        saveListingPayloadResponse(listing, response);

                        if (listing.getAction().equals("insert"))
                        {
                            // Insert actions also call the activate endpoint for the offer.
                            response = rest("productoffer/" + listing.getListing_id() + "/activate", null, new JSONObject());
                            int i = 23;
                        }
                        setListingUrl(listingBundle);
                    }
                    catch (MarketplaceException ex)
                    {
                        // A MarketplaceException gives the API's original message; any other
                        // exception gives its own message.
                        listing.setMessage_content(ex.getOriginalMessage());
                        listing.setMessage_class("error");
                    }
                    catch (Exception ex)
                    {
                        listing.setMessage_content(ex.getMessage());
                        listing.setMessage_class("error");
                    }
                    finally
                    {
                        // Always set, on success, error or skip, so the polling call in
                        // setListingsActions collects every listing exactly once.
                        listing.setStatus("pending");
                    }
                }

                // Thread done: release its data
                threadsData.remove(Thread.currentThread().getId());
            }
        };
        return myThread;
    }

    private void listingsActionThreadStart(Runnable myThread, ListingsBundle listingsBundle) throws Exception
    {
        // Prepare the loop and counters for the chunk of thread
        int outerCntr = 0;
        int totItems = listingsBundle.getListingBundles().size();
        int maxInChunk = totItems / (maxThread - 1);

        maxInChunk = maxInChunk == 0 ? 1 : maxInChunk;
        // Spawn the threads
        while (outerCntr < totItems)
        {
            // spawn a thread for every chunk
            int innerCntr = 0;
            ListingsBundle listingsBundleChunk = new ListingsBundle();
            listingsBundleChunk.setListingBundles(new ArrayList<ListingBundle>());
            while (outerCntr < totItems && innerCntr < maxInChunk)
            {
                ListingBundle listingBundle = listingsBundle.getListingBundles().get(outerCntr);
                listingsBundleChunk.getListingBundles().add(listingBundle);
                outerCntr++;
                innerCntr++;
            }
            if (listingsBundleChunk.getListingBundles().size() > 0)
            {
                Thread thread = new Thread(myThread);
                this.threadsData.put(thread.getId(), listingsBundleChunk);
                thread.start();
            }
        }
    }


    protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle) throws Exception
    {
        // Prepare
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<ListingBundle>());
        ret.setIs_for_channel_only(true);

        // Loop listings
        Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while (iter.hasNext())
        {
            ListingBundle listingBundle = iter.next();
            Listing listing = listingBundle.getListing();
            Product product = listingBundle.getProduct();
            String errorMessage = "";

            if (listing.getAction().equals("insert") && product.getFupid().isEmpty() && product.getEan().isEmpty() && product.getIsbn().isEmpty())
            {
                errorMessage += "product GTIN (FUPID | EAN | ISBN) is required\n";
            }

            if (!errorMessage.isEmpty())
            {
                listing.setMessage_class("error");
                listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                listing.setMessage_content(errorMessage);
                listing.setStatus("done");
                ret.getListingBundles().add(listingBundle);
                iter.remove();
            }
        }
        return ret;
    }


    /**
     * Query Fupid and store on product
     */
    private void queryFupid(ListingBundle listingBundle) throws Exception
    {
        // Resolves the FUPID from the product's GTIN, using the EAN and falling back to the ISBN
        // when the EAN is empty, by querying active products that match it. Exactly one distinct
        // id sets the FUPID; no id, or several distinct ids, leave it empty and put a pre-send
        // error on the listing. A FUPID that is already set skips the lookup.
        if (!listingBundle.getProduct().getFupid().isEmpty())
        {
            return;
        }

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        String gtin = product.getEan().isEmpty() ? product.getIsbn() : product.getEan();

        JSONObject params = new JSONObject();
        params.put("status", "active");
        params.put("only", "id");
        params.put("gtin", gtin);
        // The request is outside the try, so an HTTP failure reaches the worker, which records it
        // as an error on the listing.
        JSONObject response = rest("product", params);

        try
        {
            JSONArray objs = response.getJSONArray("objects");
            if (objs.length() == 0)
            {
                listing.setMessage_class("error");
                listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                listing.setMessage_content("No FUPID found");
            }
            else
            {
                String fupid = objs.getJSONObject(0).get("id").toString();
                String fupids = "";
                String comma = "";
                // Collects the ids that differ from the first one. Repeated copies of the same id
                // do not count, so ids 7,7 resolve to 7, while 7,9,11 report 7 : 9,11.
                for (int i=0; i < objs.length(); i++)
                {
                    if (!objs.getJSONObject(i).get("id").toString().equals(fupid))
                    {
                        fupids += comma + objs.getJSONObject(i).get("id").toString();
                        comma = ",";
                    }
                }
                if (fupids.isEmpty())
                {
                    product.setFupid(fupid);
                }
                else
                {
                    listing.setMessage_class("error");
                    listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                    listing.setMessage_content("Multiple FUPID found for product " + fupid + " : " + fupids);
                }
            }
        }
        catch (Exception ex)
        {
            listing.setMessage_class("error");
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_content("Error during FUPID lookup : " + ex.getLocalizedMessage());
        }

    }


    /**
     * Call Pixmania for listing_id if not found in listing bundle object
     *
     * NB: the product MUST have valid FUPID
     */
    private void queryListingId(ListingBundle listingBundle) throws Exception
    {
        // Finds the offer for the listing's sku. When none exists, it creates one that references
        // the product and merchant resources, using the listing title (or the product title when
        // that is empty) and the price, then stores the returned id. An error after the lookup
        // request is written to the listing and leaves listing_id empty, so the worker skips the
        // update.
        if (!listingBundle.getListing().getListing_id().isEmpty())
        {
            return;
        }

        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();


        JSONObject params = new JSONObject();
        params.put("sku", listing.getSku());
        params.put("only", "id");
        // Only the id field is requested; if several offers share the sku, the first match is
        // used.
        JSONObject response = rest("productoffer", params);

        try
        {
            if (response.getJSONArray("objects").length() > 0)
            {
                listing.setListing_id(response.getJSONArray("objects").getJSONObject(0).get("id").toString());
            }
            else
            {
                JSONObject payload = new JSONObject();
                payload.put("product", "/v1/product/" + product.getFupid() + "/");
                payload.put("merchant", "/v1/merchant/" + this.credentialBundle.getCredential().getMerchant_id() + "/");
                payload.put("name", listing.getTitle().isEmpty() ? product.getTitle() : listing.getTitle());
                payload.put("price", listing.getPrice());
                response = rest("productoffer", null, payload);
                listing.setListing_id(response.get("id").toString());
            }
        }
        catch (Exception ex)
        {
            listing.setMessage_class("error");
            listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
            listing.setMessage_content("Error during listing_id lookup : " + ex.getLocalizedMessage());
        }

    }


    private void setListingUrl(ListingBundle listingBundle) throws Exception
    {
        // The public URL is site + /p/a-<fupid>?offerId=<listing id>; fupid 55 and listing id 900
        // give <site>/p/a-55?offerId=900.
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        listing.setUrl(this.site + "/p/a-" + product.getFupid() + "?offerId=" + listing.getListing_id());
    }

}

/*
 * Implements a marketplace driver over a REST API that exposes orders, offers, messages,
 * evaluations and category hierarchies, converting its JSON to and from the shared Order_head,
 * Order_row, Listing and Shop_message models. The constructor resolves the API server from the
 * credential and builds one MiraklRestService that every call goes through; subclasses supply the
 * listing base URL and may override the protected hooks such as getChannelCode and getStateCode.
 * Orders are read in pages of 100 through fillOrder and fillOrderRow. Accept, ship, cancel and
 * refund requests are sent per order, and a failing order has its error written to its status
 * message while the batch continues. Listings are read page by page on worker threads that hand
 * results back through the shared threadsData map, and are pushed as a two-step import whose id is
 * kept in the SystemBundle's async session data between calls.
 */
package com.veldeza.marketplace.mirakl;

import com.google.common.base.Strings;
import com.opencsv.CSVReader;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Courier;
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
import com.veldeza.marketplace.ProfitLossData;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrderBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.oauth.OAuthMarketplaceDriver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because each concrete channel must supply getBaseListingUrl; the OAuth sign-in URL and
 * token exchange required by OAuthMarketplaceDriver are implemented once here for every subclass.
 */
public abstract class MiraklCommonDriver extends MarketplaceDriver implements OAuthMarketplaceDriver {

    private static final Logger logger = LoggerFactory.getLogger(MiraklCommonDriver.class);
    /**
     * Base address resolved once in the constructor; the REST service and each OAuth client are
     * built with it, and fillOrderRow prefixes it to media URLs to form row image addresses.
     */
    protected final String apiServer;
    /**
     * When true, fillOrder reports orders that map to standby as accepted instead; overridden by
     * the standby_to_accepted key of the credential's extra info.
     */
    protected Boolean standbyToAccepted = false;
    /**
     * Read from product_id_type in the credential's extra info; it stays empty when the key is
     * absent or the extra info does not parse.
     */
    protected String productIdType = "";
    /**
     * Reason code written into every refund line by setOrdersRefund; the default "19" applies
     * unless refund_reason_code is set in the credential's extra info.
     */
    protected String refundReasonCode = "19";
    /**
     * When true, fillOrder marks every order as B2B whatever its additional fields say; nothing in
     * this class sets it to true.
     */
    protected boolean forceOrderB2B = false;
    /**
     * One client shared by all calls; methods reach it through getMiraklRestService, so a subclass
     * overriding that getter changes the client used everywhere.
     */
    protected MiraklRestService miraklRestService;
    
    /**
     * Order matters here: apiServer must be resolved before the REST service is built from it, and
     * the extra-info overrides are read before any call can use them.
     */
    protected MiraklCommonDriver(CredentialBundle credentialBundle, Function<Credential, String> credentialToApiServer) {
        super(credentialBundle);        
        this.apiServer = credentialToApiServer.apply(credentialBundle.getCredential());
        // Any failure while reading the extra info, such as null or malformed JSON, is ignored, so
        // the driver still starts with the field defaults for the three settings.
        try {
            JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
            this.standbyToAccepted = MpUtils.getBooleanIfSet(credentialExtraInfo, "standby_to_accepted", this.standbyToAccepted);
            this.productIdType = MpUtils.getStringIfSet(credentialExtraInfo, "product_id_type", this.productIdType);
            this.refundReasonCode = MpUtils.getStringIfSet(credentialExtraInfo, "refund_reason_code", this.refundReasonCode);
        }
        catch (Exception eex) {}
        // Caps how many listing pages getListings fetches on worker threads per call, in addition
        // to page 1, which the first call fetches in the calling thread.
        this.maxThread = 3;
        // Built last because it needs apiServer together with the connection and communication
        // timeouts inherited from the superclass.
        this.miraklRestService = new MiraklRestService(this.apiServer, this.connectionTimeout, this.communicationTimeout, this.credentialBundle);
    }
    
    /**
     * A new OAuth client is built on each call with the driver's API server and timeouts;
     * getSessionId and getToken each create their own.
     */
    protected MiraklOAuthRestService buildMiraklOAuthRestService() {
        MiraklOAuthRestService res = new MiraklOAuthRestService(this.apiServer);
        res.setConnectTimeout(this.connectionTimeout);
        res.setSocketTimeout(this.communicationTimeout);
        return res;
    }
    
    @Override
    public CredentialBundle getSessionId() {
        // Clears any earlier session id and stores the sign-in URL for the channel and credential,
        // so the caller can send the user through the OAuth sign-in. Runtime failures are
        // rewrapped as MP_SYS_ERROR naming the credential id.
        try {
            this.credentialBundle.setSessionId(null);
            this.credentialBundle.setSignInUrl(buildMiraklOAuthRestService().getSigninUrl(this.credentialBundle.getChannel(), this.credentialBundle.getCredential()));
            return this.credentialBundle;
        }
        catch (RuntimeException ex) {
            String message = "Unable to MiraklCommonDriver.getSessionId from credential " + this.credentialBundle.getCredential().getId();
            throw buildMarketplaceException("MP_SYS_ERROR", "getSessionId", message, ex);
        }
    }
    
    @Override
    public CredentialBundle getToken() {
        // Exchanges the authorization code saved in credential.token for an OAuth response, then
        // stores the resource owner as merchant id and the extra info rewritten by the OAuth
        // client. The credential inside the bundle is changed in place and the same bundle is
        // returned.
        Credential credential = this.getCredentialBundle().getCredential();
        logger.info("getToken for credential {}", this.getCredentialBundle().getCredential().getId());
        String authorizationCode = credential.getToken();
        // With no code there is nothing to exchange, so the call fails at once with
        // IllegalStateException rather than a MarketplaceException.
        if (Strings.isNullOrEmpty(authorizationCode))
            throw new IllegalStateException("authorizationCode not found inside credential.token for " + credential.getId());
        MiraklOAuthRestService miraklOAuthRestService = buildMiraklOAuthRestService();
        OAuthResponse oAuthResponse = miraklOAuthRestService.getToken(this.getCredentialBundle().getChannel().getChannel_code(), credential.getContext(), authorizationCode);
        logger.info("oAuthRespone is for {}/{}  of type {} for marketplace {}", oAuthResponse.getShopName(), oAuthResponse.getResourceOwner(), oAuthResponse.getTokenType(), oAuthResponse.getMarketplaceUrl());
        String updatedExtraInfo = miraklOAuthRestService.updateCredentialExtraInfo(credential, oAuthResponse);
        credential.setMerchant_id(oAuthResponse.getResourceOwner());
        credential.setExtra_info(updatedExtraInfo);
        return this.credentialBundle;
    }
    
    /**
     * Static capability flag; inventory download is reported as supported unconditionally.
     */
    public static Boolean isInventoryDownloadSupported() {
        return true;
    }

    /**
     * Passes getMarketplaceCondition a mapping function that returns "11" for any input; the
     * result becomes the offer's state_code in getListingsActionsImportId. The method is public
     * and non-final, so subclasses can map conditions differently.
     */
    public String getStateCode(ListingToBePublished listingToBePublished){
        return listingToBePublished.getMarketplaceCondition(x->"11");
    }
    
    /**
     * Attaches a fresh map of field constraints, keyed by setting field name, to the given setting
     * and returns that same object, so the caller's instance is modified. The branch is chosen by
     * runtime type, and a setting of any other type gets an empty map. For a ShippingSetting the
     * per-detail constraints go on one new ShippingSettingDetail that replaces the whole details
     * list, while the top-level map holds only the rule and fulfillment channel keys.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();
        if (parsedEntity instanceof MarkupSetting) {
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
        else if (parsedEntity instanceof PaymentSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
            fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));
        }
        else if (parsedEntity instanceof QuantitySetting) {
            fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
            fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
            fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0D, true));
            fc.put("quantity_max", new FieldSettingConstraint(true, false, 0D, true));
            fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0D, true));
            fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0D, true));
        }
        else if (parsedEntity instanceof ShippingSetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();        
            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));//to use we need also set to "true"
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
            fcDetails.put("shipping_code", new FieldSettingConstraint(true, false, "", false));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
                        
            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);                
            ((ShippingSetting)parsedEntity).setDetails(details);
        }
        else if (parsedEntity instanceof TemplateSetting) {
            fc.put("template", new FieldSettingConstraint(false, false, "", true));
        }
        else if (parsedEntity instanceof TitleSetting) {
            fc.put("title_format", new FieldSettingConstraint(false, false, "", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(false, false, false, true));
        }
        else if (parsedEntity instanceof PolicySetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(false, false, "", true));
            fc.put("return_days", new FieldSettingConstraint(false, false, 0, true));
            fc.put("shipped_from_country", new FieldSettingConstraint(true, false, "", true));
            fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", true));
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
        }
        // Done after the branches, so every setting, matched or not, ends with a non-null
        // constraint map.
        ret.setFieldConstraints(fc);
        return ret;
    }
    
    /**
     * Static capability flags; feedback and message download are both reported as supported
     * unconditionally.
     */
    public static Boolean isGetFeedbacksSupported() throws Exception {
        return true;
    }

    public static Boolean isGetMessagesSupported() throws Exception {
        return true;
    }

    /**
     * Computes net profit for one order map through ProfitLossData, converted to the default
     * currency when a rate is available. The order's VAT percentage is used unless it is zero, in
     * which case default_vat applies. An order with any refund returns 0 without further
     * calculation.
     */
    public static Double calcProfitLoss(Map<String, Object> order, Double default_vat, String default_currency,
            Map<String, Double> rates) throws Exception {
        ProfitLossData data = new ProfitLossData(order);
        double vat = (data.vat == 0 ? default_vat : data.vat) / 100;

        Double ret = 0d;
        // Example with no refund: quantity 2, price 10, shipping 5, fee 3 and order VAT 0 with
        // default 20 give vat 0.2 and (20 + 5 - 3) / 1.2 = 18.33; subtracting paypal fee 0.5, cost
        // 2 × 6 = 12 and shipping cost 2 leaves 3.83. Only the revenue part is divided by 1 + vat.
        if (data.rrefund_price.equals(0d)) {

            ret = ((data.rquantity * data.rprice) + data.rshipping_price - data.rmarketplace_fee - data.rrefund_price)
                    / (1 + vat) - data.rpaypal_fee - (data.rquantity * data.rprice_cost) - data.rshipping_cost;

            // Cash-on-delivery cost is charged only when the order's own or master payment code is
            // cod, compared case-insensitively.
            if (data.payment_code.equalsIgnoreCase("cod") || data.masterPaymentCode.equalsIgnoreCase("cod")) {
                ret -= data.rcod_price;
            }

            // Conversion needs a non-empty order currency that differs from the default and a rate
            // keyed by both codes concatenated; an order in USD with default EUR looks up
            // "USDEUR". Without that key the amount stays in the order currency.
            if (default_currency != null && !data.currency.isEmpty()
                    && !data.currency.equalsIgnoreCase(default_currency) && rates != null && !rates.isEmpty()
                    && rates.containsKey(data.currency + default_currency)) {
                ret = ret * rates.get(data.currency + default_currency);
            }
        }
        return ret;
    }

    /**
     * Probes the credential with an order request over an empty window from now to now; any
     * failure is kept through setFailureException and yields false, so only a request that
     * completes without error returns true.
     */
    public Boolean checkCredential() {
        Boolean ret = false;
        try {
            this.getOrders(null, new Date(), new Date());
            ret = true;
        }
        catch (Exception ex) {
            this.setFailureException(ex);
        }
        return ret;
    }
    
    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
        // Default window is the last 7 days up to now, matched against the orders' update date.
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();
        return this.getOrders(systemBundle, from, to);
    }

    /**
     * Returns null here, so getOrders sends no channel_codes filter unless a subclass overrides
     * it.
     */
    protected String getChannelCode() {
        return null;
    }

    @Override
    public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        // A null end date is replaced with the current time.
        toDate = toDate==null ? new Date() : toDate;
        try {
             JSONObject params=buildGetOrdersDefaultParams();
            params.put("start_update_date", MpUtils.date2iso(fromDate));
            params.put("end_update_date", MpUtils.date2iso(toDate));
            // Every listed state is requested, so refused, cancelled and refunded orders come back
            // too and fillOrder can map them to cancelled.
            params.put("order_state_codes", "STAGING,WAITING_ACCEPTANCE,SHIPPING,SHIPPED,TO_COLLECT,RECEIVED,CLOSED,REFUSED,CANCELED,INCIDENT_OPEN,WAITING_REFUND,WAITING_REFUND_PAYMENT,REFUNDED");
            Integer offset = 0;
            Integer totalCount = 0;
            Integer maxChunk = 100;
            Integer currChunk = 0;
            params.put("max", maxChunk.toString());
           
            // 'channel_codes' is sent only when the concrete driver provides a channel code
            String channel_code = this.getChannelCode();
            if (StringUtils.isNotBlank(channel_code)) {
                params.put("channel_codes", channel_code);
            }
            // A marketplace app id on the credential is sent as a numeric shop_id; a non-numeric
            // value makes Integer.valueOf throw, which the catch below reports as MP_SYS_ERROR.
            if (StringUtils.isNotBlank(this.credentialBundle.credential.getMarketplace_app_id())) {
                params.put("shop_id", Integer.valueOf(this.credentialBundle.credential.getMarketplace_app_id()));
            }
            // The offset advances by the number of orders actually returned until it reaches
            // total_count, which is re-read on each page; total_count 230 gives offsets 0, 100 and
            // 200, three requests.
            do {
                params.put("offset", offset.toString());
                JSONObject response = this.getMiraklRestService().rest("orders", params);
                JSONArray mpOrders = response.getJSONArray("orders");
                totalCount = response.getInt("total_count");
                currChunk = mpOrders.length();
                for (int i = 0; i < mpOrders.length(); i++){
                    JSONObject mpOrder = mpOrders.getJSONObject(i);
                    ret.orderBundles.add(this.fillOrder(mpOrder));
                }
                offset += currChunk;
            }
            while (offset < totalCount);
            return ret;
        }
        catch (ApiHttpError apiHttpError) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrder",
                    apiHttpError.getSrHttpError().printAsHttpErrorMessage(), apiHttpError);
        }
        catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrder",
                    ex.getMessage(), ex);
        }
    }
    
    /**
     * Every order query asks for order_tax_mode TAX_INCLUDED, so the amounts fillOrder reads come
     * from tax-included orders.
     */
    private JSONObject buildGetOrdersDefaultParams() {
        JSONObject res = new JSONObject();
        res.put("order_tax_mode","TAX_INCLUDED");
        return res;
    }

    protected MiraklRestService getMiraklRestService() {
        return this.miraklRestService;
    }

    
    @Override
    public OrdersBundle getOrder(String orderId) throws Exception {
        OrdersBundle ret = new OrdersBundle();
        ret.setOrderBundles(new ArrayList<>());
        try {
            JSONObject params = buildGetOrdersDefaultParams();
            params.put("order_ids", orderId);
            if (StringUtils.isNotBlank(this.credentialBundle.credential.getMarketplace_app_id())) {
                params.put("shop_id", Integer.valueOf(this.credentialBundle.credential.getMarketplace_app_id()));
            }
            JSONArray mpOrders = this.getMiraklRestService().rest("orders", params).getJSONArray("orders");
            if (mpOrders.length() > 0) {
                OrderBundle orderBundle = this.fillOrder(mpOrders.getJSONObject(0));
                ret.orderBundles.add(orderBundle);
            }
            return ret;
        }
        catch (ApiHttpError apiHttpError) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrder", apiHttpError.getSrHttpError().printAsHttpErrorMessage(), apiHttpError);
        }
        catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrder", ex.getMessage(), ex);
        }
    }

    @Override
    public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        OrdersBundle ret = ordersBundle;
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            this.setOrderAccepted(orderBundle, true);
        }
        return ret;
    }

    @Override
    public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // payment is not notified to the marketplace
        return ordersBundle;
    }

    @Override
    public OrdersBundle setOrdersShipment(final SystemBundle systemBundle, final OrdersBundle ordersBundle) throws Exception {
        OrdersBundle ret = ordersBundle;
        try {
            for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
                String msg = orderBundle.getOrder_head().getStatus_message();
                String requestPayloads = "";
                if (!orderBundle.getOrder_head().getTracking().equals("")) {
                    try {
                        JSONObject payload = new JSONObject();
                        // Carrier code and name come from the bundle's courier map when it knows
                        // the order's courier code; otherwise the code goes out empty and the raw
                        // courier code is sent as carrier name.
                        if (!MpUtils.isNull(ordersBundle.couriers) && ordersBundle.couriers.containsKey(orderBundle.getOrder_head().getCourier_code())) {
                            Courier courier = ordersBundle.couriers.get(orderBundle.getOrder_head().getCourier_code());
                            payload.put("carrier_code", courier.getCode());
                            payload.put("carrier_name", courier.getName());
                        }
                        else {
                            payload.put("carrier_code", "");
                            payload.put("carrier_name", orderBundle.getOrder_head().getCourier_code());
                        }
                        // A tracking URL is taken from the head's courier info when present; an
                        // empty string is sent otherwise.
                        if (orderBundle.getOrder_head().getCourier_info().has(Order_head.CourierInfoField.TRACKING_URL.getName())) {
                            String carrier_url = orderBundle.getOrder_head().getCourier_info().get(Order_head.CourierInfoField.TRACKING_URL.getName()).asText();
                            payload.put("carrier_url", carrier_url);
                        }
                        else {
                            payload.put("carrier_url", "");
                        }
                        payload.put("tracking_number", orderBundle.getOrder_head().getTracking());
                        requestPayloads = "tracking: " + payload.toString();
                        this.getMiraklRestService().rest("orders/" + orderBundle.getOrder_head().getCode() + "/tracking", null, payload, "PUT");
                        // Clearing the message after a successful tracking update removes errors
                        // left from earlier attempts, so the head only shows problems the ship
                        // step adds now.
                        msg = "";
                    }
                    catch (Exception ex) {
                        msg += (msg.isEmpty() ? "" : "\n\n");
                        msg += "setOrdersShipment error: " + ex.getMessage();
                        if (ex instanceof MarketplaceException) {
                            msg += "\n" + ((MarketplaceException)ex).getOriginalMessage();
                        }
                    }
                }
                // The ship call runs even when the order has no tracking number or the tracking
                // call failed.
                try {
                    // The ", shipped" suffix is added only when a tracking payload was recorded;
                    // with no tracking the request summary stays empty.
                    requestPayloads += (requestPayloads.isEmpty() ? "" : ", shipped " + orderBundle.getOrder_head().getCode());
                    this.getMiraklRestService().rest("orders/" + orderBundle.getOrder_head().getCode() + "/ship", null, null, "PUT");
                }
                catch (MarketplaceException mex) {
                    // se l'ordine è in RECEIVED lo abbiamo già passato come sent
                    if (!mex.getOriginalMessage().contains("Current status is 'RECEIVED'")) {
                        msg += (msg.isEmpty() ? "" : "\n");
                        msg += "setOrdersShipment/ship error: " + mex.getMessage();
                        msg += "\n" + mex.getOriginalMessage();
                    }
                    // For HTTP errors the logged error detail, when not blank, is saved as the
                    // order's status response.
                    if (mex instanceof ApiHttpError) {
                        String logged = ((ApiHttpError)mex).getErrorLogging();
                        if (StringUtils.isNotBlank(logged)) {
                            this.saveOrderHeadStatusPayloadResponse(orderBundle.getOrder_head(), logged);
                        }
                    }
                }
                catch (Exception ex) {
                    msg += (msg.isEmpty() ? "" : "\n");
                    msg += "setOrdersShipment/ship error: " + ex.getMessage();
                }
                // Set last so the head carries the combined outcome of both steps. An exception
                // outside the per-order handling goes to exception() and the remaining orders are
                // not processed.
                orderBundle.getOrder_head().setStatus_message(msg);
                this.saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), requestPayloads);
            }
        }
        catch (Exception ex) {
            this.exception("MP_SYS_ERROR", "setOrdersShipment", ex);
        }
        return ret;
    }
    
    
    @Override
    public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // refuses standby orders, cancels unpaid accepted orders and refunds the others
        OrdersBundle ret = ordersBundle;
        OrdersBundle toRefund = null;
        // split the bundle
        for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
            // Decisions use status_old rather than the current status. A refusal is sent through
            // setOrderAccepted with accepted=false, so every line of the order is refused at once.
            if (orderBundle.getOrder_head().getStatus_old().equals("standby")) {
                this.setOrderAccepted(orderBundle, false);
            }
            else if (orderBundle.getOrder_head().getStatus_old().equals("accepted") && orderBundle.getOrder_head().getDate_payment()==null) {
                this.setOrderCancel(orderBundle);
            }
            else {
                // The refund bundle is created lazily, so setOrdersRefund runs once after the loop
                // and only when at least one order needs it.
                if (toRefund==null) {
                    toRefund = new OrdersBundle();
                    toRefund.orderBundles = new ArrayList<>();
                }
                toRefund.orderBundles.add(orderBundle);
            }
        }
        if (toRefund!=null) {
            this.setOrdersRefund(toRefund);
        }
        return ret;
    }
    
    @Override
    public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Not supported
        this.exception("MP_APP_ERROR", "setOrdersPaymentCancellation", "Not supported");
        return ordersBundle;
    }

    @Override
    public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
        // Fetches each order's evaluation and stores it on the head as indented JSON whose objects
        // array holds one feedback. A grade below 3 counts as negative, so 2 is negative and 3 is
        // not. A failure for one order, such as no evaluation or a missing field, leaves its
        // feedbacks unchanged and the loop moves on.
        GetFeedbackOrdersBundle ret = ordersBundle;
        try {
            for (GetFeedbackOrderBundle orderBundle : ordersBundle.orderBundles) {
                try {
                    JSONObject response = this.getMiraklRestService().rest("orders/" + orderBundle.getOrder_head().getCode() + "/evaluation");
                    JSONArray srFeedbacks = new JSONArray();
                    JSONObject srFeedbacksContainer = new JSONObject();
                    JSONObject srFeedback = new JSONObject();
                    // Names are written as lastname then firstname in both from_name and
                    // buyer_name.
                    srFeedback.put("feedback_date", MpUtils.string2Date(response.getString("date")));
                    srFeedback.put("from_name", response.getString("lastname") + " " + response.getString("firstname"));
                    srFeedback.put("feedback", response.getString("comment"));
                    srFeedback.put("negative", response.getInt("grade") < 3);
                    srFeedback.put("grade", response.getInt("grade"));
                    srFeedback.put("buyer_user_id", response.getString("customer_id"));
                    srFeedback.put("buyer_name", response.getString("lastname") + " " + response.getString("firstname"));
                    srFeedbacks.put(srFeedback);
                    srFeedbacksContainer.put("objects", srFeedbacks);
                    orderBundle.order_head.setFeedbacks(srFeedbacksContainer.toString(4));
                }
                catch (Exception xx) {
                }
            }
        }
        catch (Exception ex) {
            this.exception("MP_SYS_ERROR", "getFeedbacks", ex);
        }
        return ret;
    }
    
    
    @Override
    public List<Channel_category> getChannelCategories() {
        List<Channel_category> ret = new ArrayList<>();
        try {
            HashMap<String, Channel_category> paths = new HashMap<>();
            // first tree
            Channel_category srChannel_category = new Channel_category();
            srChannel_category.setChannel(this.credentialBundle.channel.getId());
            srChannel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
            srChannel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
            srChannel_category.setIs_leaf(0);
            srChannel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
            srChannel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
            srChannel_category.setCategory_level(0);
            paths.put(MP_1ST_CATEGORY_TREE_ID, srChannel_category);
            ret.add(srChannel_category);
            // MP collections            
            JSONArray mpCategories = this.getMiraklRestService().rest("hierarchies").getJSONArray("hierarchies");
            for (int i = 0; i < mpCategories.length(); i++) {
                JSONObject mpCategory = mpCategories.getJSONObject(i);
                srChannel_category = new Channel_category();
                srChannel_category.setChannel(this.credentialBundle.channel.getId());
                String category_id = mpCategory.getString("code");
                String category_name = mpCategory.getString("label");
                srChannel_category.setCategory_id(category_id);
                srChannel_category.setCategory_level(mpCategory.getInt("level"));
                srChannel_category.setName(category_name);
                srChannel_category.setIs_leaf(1);
                // An empty parent_code attaches the node to the synthetic root, so top-level
                // hierarchies hang under it.
                srChannel_category.setParent_id(mpCategory.getString("parent_code").isEmpty() ? MP_1ST_CATEGORY_TREE_ID : mpCategory.getString("parent_code"));
                String path_id = category_id;
                String path_name = category_name;
                // Walks up through nodes already seen to prefix each ancestor's id and name with
                // the path separators; root R, then A with no parent, then B under A gives B the
                // id path R, A, B joined by catIdPathSep. A parent listed after its child is not
                // yet in the map, so the child's path stops below it and that parent is not marked
                // as non-leaf by this child.
                Channel_category parent = paths.get(srChannel_category.getParent_id());
                while (parent!=null) {
                    path_id = parent.getCategory_id() + this.catIdPathSep + path_id;
                    path_name = parent.getName() + this.catNamePathSep + path_name;
                    parent.setIs_leaf(0);
                    parent = paths.get(parent.getParent_id());
                }
                srChannel_category.setPath_id(path_id);
                srChannel_category.setPath_name(path_name);
                paths.put(category_id, srChannel_category);
                ret.add(srChannel_category);
            }
            return ret;
        }
        catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getChannelCategories", "", ex);
        }
    }

    @Override
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {
        List<Shop_message> ret = new ArrayList<>();
        try {
            JSONObject params = new JSONObject();
            params.put("start_date", MpUtils.date2iso(fromDate));
            params.put("end_date", MpUtils.date2iso(toDate));
            Integer offset = 0;
            Integer totalCount = 0;
            Integer maxChunk = 100;
            Integer currChunk = 0;
            params.put("max", maxChunk.toString());
            do {
                params.put("offset", offset.toString());
                JSONObject response = this.getMiraklRestService().rest("messages", params);
                JSONArray mpMessages = response.getJSONArray("messages");
                totalCount = response.getInt("total_count");
                currChunk = mpMessages.length();
                for (int i = 0; i < currChunk; i++) {
                    JSONObject mpMessage = mpMessages.getJSONObject(i);
                    Shop_message srMessage = new Shop_message();
                    // Ids are read with get().toString(), so numeric and string values from the
                    // response both work.
                    srMessage.setMessage_id(mpMessage.get("id").toString());
                    srMessage.setMessage_date(MpUtils.string2Date(mpMessage.getString("date_created")));
                    srMessage.setMessage(mpMessage.getString("body"));
                    srMessage.setSubject(mpMessage.getString("subject"));
                    srMessage.setFrom_name(mpMessage.getString("from_name"));
                    srMessage.setTo_name(mpMessage.getString("to_shop_name"));
                    if (mpMessage.has("order_id")) {
                        srMessage.setOrder_code(mpMessage.get("order_id").toString());
                    }
                    srMessage.setIs_read(mpMessage.getBoolean("read") ? 1 : 0);
                    srMessage.setIs_response_allowed(1);
                    JSONObject message_info = new JSONObject();
                    message_info.put("documents", MpUtils.getArrayIfSet(mpMessage, "documents"));
                    message_info.put("sender_id", mpMessage.get("from_id").toString());
                    message_info.put("sender_type", mpMessage.getString("from_type"));
                    if (mpMessage.has("offer_id")) {
                        message_info.put("offer_id", mpMessage.get("offer_id").toString());
                    }
                    srMessage.setMessage_info(message_info.toString(4));
                    ret.add(srMessage);
                }
                offset += currChunk;
            }
            while (offset < totalCount);
            return ret;
        }
        catch (ApiHttpError ex) {
            // HTTP errors are also logged with their formatted text through the driver logger
            // before being rethrown.
            this.getDriverLogger().get().error("ApiHttpError error during getMessages: {}", ex.getSrHttpError().printAsHttpErrorMessage());
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getMessages", ex);
        }
        catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getMessages", ex);
        }
    }
    
    /**
     * Returns the field names reported as uneditable for Order_head, Order_row, Shop_message and
     * Channel_category, matched by simple class name; they are largely the fields the readers in
     * this class fill from marketplace data. Any other name gives an empty list.
     */
    public static List<String> getUneditableProperties(String className) {
        List<String> ret = new ArrayList<>();
        if (className.equals(Order_head.class.getSimpleName())) {
            ret.add("code");
            ret.add("date_order");
            ret.add("buyer_email");
            ret.add("buyer_name");
            ret.add("buyer_reference_1");
            ret.add("buyer_address1");
            ret.add("buyer_address2");
            ret.add("buyer_zip");
            ret.add("buyer_city");
            ret.add("buyer_province");
            ret.add("buyer_country");
            ret.add("buyer_phone");
            ret.add("buyer_mobile");
            ret.add("buyer_fiscal_code");
            ret.add("buyer_vat");
            ret.add("buyer_name_dd");
            ret.add("buyer_reference_2");
            ret.add("buyer_address1_dd");
            ret.add("buyer_address2_dd");
            ret.add("buyer_zip_dd");
            ret.add("buyer_city_dd");
            ret.add("buyer_province_dd");
            ret.add("buyer_country_dd");
            ret.add("buyer_phone_dd");
            ret.add("buyer_mobile_dd");
            ret.add("status");
            ret.add("shipping_code");
            ret.add("shipping_note");
            ret.add("price");
            ret.add("paypal_fee");
            ret.add("shipping_price");
            ret.add("tracking");
            ret.add("date_shipping");
            ret.add("date_payment");
            ret.add("payment_code");
            ret.add("feedbacks");
        }
        else if (className.equals(Order_row.class.getSimpleName())) {
            ret.add("note");
            ret.add("sku");
            ret.add("product_id");
            ret.add("title");
            ret.add("price");
            ret.add("quantity");
            ret.add("shipping_price");
            ret.add("price_total");
            ret.add("date_shipping");
            ret.add("date_payment");
            ret.add("refund_price");
            ret.add("refund_date");
            ret.add("refund_reason");
            ret.add("category_id");
            ret.add("category_name");
        }
        else if (className.equals(Shop_message.class.getSimpleName())) {
            ret.add("message_id");
            ret.add("message_date");
            ret.add("message");
            ret.add("subject");
            ret.add("from_name");
            ret.add("to_name");
            ret.add("message_info");
            ret.add("is_read");
            ret.add("order_code");
        }
        else if (className.equals(Channel_category.class.getSimpleName())) {
            ret.add("channel");
            ret.add("category_id");
            ret.add("category_level");
            ret.add("name");
            ret.add("is_leaf");
            ret.add("parent_id");
            ret.add("path_id");
        }
        return ret;
    }
    
    @Override
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);       
        if (this.asyncMode) {
            if (systemBundle.getAsyncSessionData().isEmpty()) {
                int pageNumber = 1;
                // getListingsPage reads its page number from threadsData under the current
                // thread's id and replaces it with the listings it read, so both sides use the
                // same key.
                Long threadId = Thread.currentThread().getId();
                this.threadsData.put(threadId, pageNumber);
                int totalPageNumber = this.getListingsPage();
                ret.getListingBundles().addAll((List<ListingBundle>)this.threadsData.get(threadId));                        
                this.threadsData.remove(threadId);  
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("pageNumber", pageNumber);
                asyncSessionData.put("totalPageNumber", totalPageNumber);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
                systemBundle.setSupportsPartialResults(true);
            }
            // From here first and later calls share the same code; the page number read is the
            // last page already returned.
            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
            int pageNumber = asyncSessionData.getInt("pageNumber");
            int totalPageNumber = asyncSessionData.getInt("totalPageNumber");
            // Stops at maxThread workers or at the last page, whichever comes first; with
            // totalPageNumber 0 or 1 no worker starts.
            for (int i=0; i<this.maxThread && pageNumber<totalPageNumber; i++){
                pageNumber++;
                Thread thread = new Thread(this.getListingsPageThreadDefine());
                // The page is stored under the new thread's id before start(), so the worker finds
                // it when it looks up its own id.
                threadsData.put(thread.getId(), pageNumber);
                thread.start();
            }
            Integer waiting = 0;
            // Polls once a second until every worker has delivered: a slot holding a list is
            // merged and removed, a slot still holding its Integer page means the worker is still
            // running, and a slot holding an Exception aborts the whole call with MP_SYS_ERROR.
            while (!threadsData.isEmpty()) {
                List<Long> toRemove = new ArrayList<>();
                for (Long id : this.threadsData.keySet()) {
                    if (threadsData.get(id) instanceof List ll) {
                        ret.getListingBundles().addAll(ll);                        
                        toRemove.add(id);
                    }
                    else if (threadsData.get(id) instanceof Exception ee) {
                        throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getListings", ee);
                    }
                }
                for (Long id : toRemove) {
                    threadsData.remove(id);
                }
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie) {
                    logger.warn("interrupded exception during wait", ie);
                }
            }
            if (pageNumber >= totalPageNumber) {
                // this is the last page
                systemBundle.setAsyncSessionData("");
            }
            else {
                // store data
                asyncSessionData.put("pageNumber", pageNumber);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }
        }
        else {
            // Synchronous use switches the driver to async mode, where it stays after this call,
            // and repeats async calls on a fresh SystemBundle until the session data comes back
            // empty, collecting every page.
            systemBundle = new SystemBundle();
            this.asyncMode = true;
            do {
                ret.getListingBundles().addAll(getListings(systemBundle, channels).getListingBundles());
            }
            while (!systemBundle.getAsyncSessionData().isEmpty());
        }
        return ret;
    }
    
    @Override
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        // in this case there is no extended properties in the ListingBundle. 
        return this.getListings(systemBundle, null);   
    }
    
    
    @Override
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        return setListingsActions(systemBundle, listingsBundle, null);
    }

    /**
     * Two-phase push: a call with empty async session data validates the listings, posts the valid
     * ones and stores the import id; later calls with that id poll the import report until it
     * completes. Listings that fail validation are returned straight away, already marked done
     * with a pre-send error.
     */
    protected ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle, Date timeout) throws Exception {
        if (!this.asyncMode || systemBundle==null) {
            this.exception("MP_APP_ERROR", "setListingsActions", "Synchronous call not supported");
        }
        // The timeout is set only by the 429 retry path below, so this check bounds the retries to
        // one hour after the first rate-limit answer.
        if (timeout != null && (new Date()).getTime() > timeout.getTime()) {
            this.exception("MP_SYS_ERROR", "setListingsActions", "Timeout on sending listings");
        }
        // Simulation mode returns before any network call or change to the session data.
        if (this.simulationMode) {
            return setListingsActions_simulation(systemBundle, listingsBundle);
        }         
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        try {
            if (systemBundle.getAsyncSessionData().isEmpty()) {   
                // here we are starting, so we push the listings
                ret = this.avoidFatalOnSetListings(listingsBundle, true); // messages of fatal already recorded
                // avoidFatalOnSetListings has already removed the failing listings from
                // listingsBundle, so this size check and the offer payload only see listings that
                // passed; when none passed no import starts and the session data stays empty.
                if (listingsBundle.getListingBundles().size() > 0) {
                    String importId = this.getListingsActionsImportId(listingsBundle);
                    // store report data for next run:
                    JSONObject asyncSessionData = new JSONObject();
                    asyncSessionData.put("importId", importId);
                    systemBundle.setAsyncSessionData(asyncSessionData.toString());
                }
            }
            else {
                // here we are collecting the results
                ret = this.readListingsReport(systemBundle, listingsBundle);
            }
        }
        catch (MarketplaceException ex) {
            // Rate limiting is detected from the original message text. While sending, the call
            // sleeps one minute and recurses with the same deadline, repeating the validation and
            // the post. While collecting, the empty bundle is returned and the session data keeps
            // the import id, so the next run polls again.
            if (ex.getOriginalMessage().toLowerCase().contains("http error code : 429 -")) {
                if (systemBundle.getAsyncSessionData().isEmpty()) {
                    // here we are sending listings, so we have max 1 hour of time out; wait for 1 minute and retry
                    if (timeout==null) {
                        // 1 hour max timeout
                        timeout = new Date(new Date().getTime() + 3600000);
                    }
                    Thread.sleep(60000);
                    return setListingsActions(systemBundle, listingsBundle, timeout);
                }
                else {
                    // here we are collecting results, so we exit and retry at next run
                    return ret;
                }
            }
            else {
                this.exception("MP_SYS_ERROR", "setListingsActions", ex);
            }
        }
        catch (Exception ex) {
            this.exception("MP_SYS_ERROR", "setListingsActions", ex);
        }
        return ret;
    }

    /**
     * Builds one offers payload for every listing not already done, posts it in a single request
     * and returns the import id the API assigns. setListingUrl also sets each listing's URL and
     * driver_data flag before its offer is built.
     */
    protected String getListingsActionsImportId(ListingsBundle listingsBundle) throws Exception {
        String ret = "";
        try {
            JSONObject payload = new JSONObject();
            JSONArray offers = new JSONArray();
            for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
                Listing listing = listingBundle.getListing();
                if (listing.getStatus().equals("done")) {
                    // those with no action or those failed in avoidFatalOnSetListings()
                    continue;
                }
                Product product = listingBundle.getProduct();
                ShippingSetting shippingSetting = listingBundle.getShippingSetting();
                setListingUrl(listingBundle);
                // Mirakl
                JSONObject offer = new JSONObject();
                offer.put("description", product.getTitle());
                // Delivery days go out twice: as leadtime_to_ship and as the numeric
                // fulfillment-latency additional field.
                offer.put("leadtime_to_ship", listing.getDelivery_days());
                JSONObject fulfillment_latency = new JSONObject();
                fulfillment_latency.put("code", "fulfillment-latency");
                fulfillment_latency.put("type", "NUMERIC");
                fulfillment_latency.put("value", listing.getDelivery_days().toString());
                JSONArray offer_additional_fields = new JSONArray();
                offer_additional_fields.put(fulfillment_latency);
                offer.put("offer_additional_fields", offer_additional_fields);
                // Only the first shipping detail's code is sent as logistic class; without details
                // the field is left out.
                if (null != shippingSetting && shippingSetting.getDetails() != null && !shippingSetting.getDetails().isEmpty()) {
                    offer.put("logistic_class", shippingSetting.getDetails().get(0).getShipping_code());
                }         
                // A positive price6 above the listing price becomes the list price and the listing
                // price is sent as the discount price; price6 30 with listing price 25 sends price
                // 30 and discount price 25, while price6 20 sends just 25.
                if (product.getPrice6() > 0 && product.getPrice6() > listing.getPrice()) {                    
                    offer.put("price", product.getPrice6());
                    JSONObject discount = new JSONObject();                    
                    discount.put("price", listing.getPrice());                    
                    offer.put("discount", discount);
                }
                else {
                    offer.put("price", listing.getPrice());
                }
                // The product id uses the first non-empty of EAN, MPN, ISBN and SKU in that order;
                // when all are empty, product_id and its type are omitted.
                if (!product.getEan().isEmpty()) {
                    offer.put("product_id", product.getEan());
                    offer.put("product_id_type", "EAN");
                }
                else if (!product.getMpn().isEmpty()) {
                    offer.put("product_id", product.getMpn());
                    offer.put("product_id_type", "MPN");
                }
                else if (!product.getIsbn().isEmpty()) {
                    offer.put("product_id", product.getIsbn());
                    offer.put("product_id_type", "ISBN");
                }
                else if (!product.getSku().isEmpty()) {
                    offer.put("product_id", product.getSku());
                    offer.put("product_id_type", "SKU");
                }
                ListingToBePublished ll = new ListingToBePublished(listing, product);
                offer.put("product_sku", product.getSku());
                offer.put("product_title", listing.getTitle());
                offer.put("quantity", listing.getQuantity());
                offer.put("shop_sku", listing.getSku());
                offer.put("state_code", this.getStateCode(ll));
                // Only close and delete actions become delete; every other action, insert
                // included, is sent as update.
                offer.put("update_delete", (listing.getAction().equals("close")||listing.getAction().equals("delete")) ? "delete" : "update");
                offers.put(offer);
            }
            payload.put("offers", offers);
            JSONObject response = this.getMiraklRestService().rest("offers", null, payload, "POST");
            // A response without import_id is reported through exception(); the id is read with
            // toString() so a numeric id works too.
            if (!response.has("import_id")) {
                this.exception("MP_SYS_ERROR", "getListingsActionsImportId", "No import_id in response");
            }
            ret = response.get("import_id").toString();
        }
        catch (Exception ex) {
            this.exception("MP_SYS_ERROR", "getListingsActionsImportId", ex);
        }
        return ret;
    }

    /**
     * Polls the import stored in the session data. A missing status or FAILED raises MP_SYS_ERROR;
     * any status other than COMPLETE saves "not completed" on each listing and returns an empty
     * bundle, leaving the import id so a later call polls again. On COMPLETE the error report is
     * applied, every listing is marked done and the session data is cleared.
     */
    protected ListingsBundle readListingsReport(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        try {
            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
            String importId = asyncSessionData.get("importId").toString();
            JSONObject params = new JSONObject();
            if (StringUtils.isNotBlank(this.credentialBundle.credential.getMarketplace_app_id())) {
                params.put("shop_id", Integer.valueOf(this.credentialBundle.credential.getMarketplace_app_id()));
            }
            JSONObject response = this.getMiraklRestService().rest("offers/imports/" + importId, params);
            if (!response.has("status")) {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".readListingsReport", "No status in response check: " + response.toString());
            }
            if (response.getString("status").equalsIgnoreCase("FAILED")) {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".readListingsReport", "Failed: " + response.toString());
            }
            if (!response.getString("status").equalsIgnoreCase("COMPLETE")) {         
                listingsBundle.getListingBundles().forEach(lb -> saveListingPayloadResponse(lb.getListing(), "not completed"));
                return ret;
            }            
            // Listings are matched to report rows by listing SKU; with duplicate SKUs the last
            // listing in the bundle is the one that receives the error.
            HashMap<String, Listing> listingDictionary = new HashMap<>();
            for (int i = 0; i < listingsBundle.getListingBundles().size(); i++){
                Listing listing = listingsBundle.getListingBundles().get(i).getListing();
                listingDictionary.put(listing.getSku(), listing);
                this.saveListingPayloadResponse(listing, "COMPLETED");
            }
            List<String> irreconcilables = new ArrayList<>();
            if (response.getBoolean("has_error_report")) {                
                // The error report is CSV; csv2json turns each row into an object keyed by header,
                // from which the sku and error-message columns are read.
                String csv = this.getMiraklRestService().restGetCSVReport("offers/imports/" + importId + "/error_report", params);
                JSONArray mpResponseRows = this.csv2json(csv);
                for (int i = 0; i < mpResponseRows.length(); i++){
                    JSONObject mpResponseRow = mpResponseRows.getJSONObject(i);
                    Listing listing = listingDictionary.get(mpResponseRow.get("sku").toString());
                    if (listing != null) {
                        String message;
                        listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
                        listing.setMessage_content(mpResponseRow.getString("error-message"));
                        // A missing product makes the error fatal. A product mismatch on close or
                        // delete is cleared to class none, so the listing counts as succeeded
                        // below; on other actions it stays an error with the help link markers
                        // appended. Any other message is an error.
                        if (listing.getMessage_content().equalsIgnoreCase("The product does not exist")) {
                            listing.setMessage_class("fatal");
                        }
                        else if (listing.getMessage_content().toLowerCase().contains("the product linked to the new offer is different from the product linked to the existing offer")) {
                            if (listing.getAction().equals("close") || listing.getAction().equals("delete")) {
                                listing.setMessage_code("");
                                listing.setMessage_class("none");
                                listing.setMessage_content("");
                            }
                            else {
                                message = listing.getMessage_content();  
                                message += helpOnlineLinkPlaceholderBegin + "guida-linea-veldeza/the-product-linked-to-the-new-offer-is-different-from-the-product-linked-to-the-existing-offer" + helpOnlineLinkPlaceholderEnd;
                                listing.setMessage_class("error");
                                listing.setMessage_content(message);      
                            }
                        }
                        else {                            
                            listing.setMessage_class("error");
                        }
                        this.saveListingPayloadResponse(listing, mpResponseRow.toString());
                    }
                    else {
                        // Report rows whose SKU matches no listing are collected and only logged
                        // at the end.
                        irreconcilables.add(mpResponseRow.get("sku").toString());
                    }
                }
            }
            Integer listingCounter = listingsBundle.getListingBundles().size();
            // Every listing ends up done; only those still at message class none get listing_id
            // set to their SKU, the same id getListingsPage assigns.
            for (int i = 0; i < listingCounter; i++) {
                ListingBundle listingBundle = listingsBundle.getListingBundles().get(i);
                Listing listing = listingBundle.getListing();
                listing.setStatus("done");
                if (listing.getMessage_class().equals("none")) {
                    listing.setListing_id(listing.getSku());
                }
            }
            if (!irreconcilables.isEmpty()) {
                this.getDriverLogger().ifPresent(dLogger -> dLogger.error("error reading {} listing report {}. Got irreconcilables SKUs: {}", this.getClass().getSimpleName(), importId, irreconcilables));
            }
            systemBundle.setAsyncSessionData("");
            ret = listingsBundle;
        }
        catch (MarketplaceException ex) {
            // A 502 from the report endpoint returns the empty bundle without clearing the session
            // data, so the next call retries the same import.
            if (ex.getOriginalMessage().toLowerCase().startsWith("failed : http error code : 502")) {
                //later request
                return ret;
            }
            else {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".readListingsReport", ex);
            }
        }
        catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".readListingsReport", ex);
        }
        return ret;
    }
    
    /**
     * Maps one order JSON to an OrderBundle: head fields from the customer, both addresses and the
     * additional fields, a status from the order state, and one row per order line. The raw JSON
     * is saved as the head's payload response before returning.
     */
    protected OrderBundle fillOrder(JSONObject mpOrder) throws Exception {
        Order_head order_head = new Order_head();
        order_head.setCode(mpOrder.getString("order_id"));
        order_head.setCurrency(MpUtils.getStringIfSet(mpOrder, "currency_iso_code", this.credentialBundle.getChannel().getCurrency()));
        order_head.setDate_order(MpUtils.getDateIfSet(mpOrder, "created_date"));
        JSONObject customer = mpOrder.getJSONObject("customer");
        // The buyer email falls back to customer_notification_email when the customer has none,
        // and the currency above falls back to the channel currency.
        order_head.setBuyer_email(MpUtils.getEmailIfSet(customer, "email"));
        if (Strings.isNullOrEmpty(order_head.getBuyer_email()))
            order_head.setBuyer_email(MpUtils.getEmailIfSet(mpOrder, "customer_notification_email"));
        JSONObject billing_address = MpUtils.getObjIfSet(customer, "billing_address", null);
        if (!MpUtils.isNull(billing_address)) {
            String company = MpUtils.getStringIfSet(billing_address, "company");
            // Company C, lastname L and firstname F give the buyer name "C - L F"; with no company
            // it is just "L F", trimmed.
            String buyerName = (MpUtils.getStringIfSet(billing_address, "lastname") + " " + MpUtils.getStringIfSet(billing_address, "firstname")).trim();
            order_head.setBuyer_name(company + (company.isEmpty() ? "" : " - ") + buyerName);
            order_head.setBuyer_address1(MpUtils.getStringIfSet(billing_address, "street_1"));
            order_head.setBuyer_address2(MpUtils.getStringIfSet(billing_address, "street_2"));
            order_head.setBuyer_zip(MpUtils.getStringIfSet(billing_address, "zip_code"));
            order_head.setBuyer_city(MpUtils.getStringIfSet(billing_address, "city"));
            // For Decathlon: LA ROUSSE (PARIS)
            String elems[] = order_head.getBuyer_city().split(" \\(");
            if (elems.length>1) {
                order_head.setBuyer_city(elems[0]);
                order_head.setBuyer_province(elems[1].replace(")", ""));
            }
            else {
                order_head.setBuyer_province(MpUtils.getStringIfSet(billing_address, "state"));
            }
            order_head.setBuyer_country(MpUtils.getStringIfSet(billing_address, "country"));
            order_head.setBuyer_phone(MpUtils.getStringIfSet(billing_address, "phone"));
            // With a main phone the secondary number becomes the mobile; without one it takes the
            // phone slot and the mobile stays unset.
            if (order_head.getBuyer_phone().isEmpty()) {
                order_head.setBuyer_phone(MpUtils.getStringIfSet(billing_address, "phone_secondary"));
            }
            else {
                order_head.setBuyer_mobile(MpUtils.getStringIfSet(billing_address, "phone_secondary"));
            }
            // A fiscal code found in the billing additional info is set here; the shipping address
            // and the order's additional fields, handled later, can overwrite it.
            if (!MpUtils.getStringIfSet(billing_address, "additional_info").isEmpty()) {
                final String additional_info = billing_address.getString("additional_info");
                String fiscal_code = extractFiscalCodeFromAdditionalInfo(additional_info);
                if (!Strings.isNullOrEmpty(fiscal_code)) {
                    order_head.setBuyer_fiscal_code(fiscal_code);
                }
            }
        }
        JSONObject shipping_address = MpUtils.getObjIfSet(customer, "shipping_address", null);
        // Same mapping as billing but into the _dd fields; only the fiscal code is shared and is
        // overwritten when this address yields one too.
        if (!MpUtils.isNull(shipping_address)) {
            String company = MpUtils.getStringIfSet(shipping_address, "company");
            String buyerName = (MpUtils.getStringIfSet(shipping_address, "lastname") + " " + MpUtils.getStringIfSet(shipping_address, "firstname")).trim();
            order_head.setBuyer_name_dd(company + (company.isEmpty() ? "" : " - ") + buyerName);
            order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(shipping_address, "street_1"));
            order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping_address, "street_2"));
            order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(shipping_address, "zip_code"));
            order_head.setBuyer_city_dd(MpUtils.getStringIfSet(shipping_address, "city"));
            // For Decathlon: LA ROUSSE (PARIS)
            String elems[] = order_head.getBuyer_city_dd().split(" \\(");
            if (elems.length > 1) {
                order_head.setBuyer_city_dd(elems[0]);
                order_head.setBuyer_province_dd(elems[1].replace(")", ""));
            } else {
                order_head.setBuyer_province_dd(MpUtils.getStringIfSet(shipping_address, "state"));
            }

            order_head.setBuyer_country_dd(MpUtils.getStringIfSet(shipping_address, "country"));
            order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(shipping_address, "phone"));
            if (order_head.getBuyer_phone_dd().isEmpty()) {
                order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(shipping_address, "phone_secondary"));
            }
            else {
                order_head.setBuyer_mobile_dd(MpUtils.getStringIfSet(shipping_address, "phone_secondary"));
            }

            if (!MpUtils.getStringIfSet(shipping_address, "additional_info").isEmpty()) {
                final String additional_info = shipping_address.getString("additional_info");
                String fiscal_code = extractFiscalCodeFromAdditionalInfo(additional_info);
                if (!Strings.isNullOrEmpty(fiscal_code)) {
                    order_head.setBuyer_fiscal_code(fiscal_code);
                }
            }
        }
        // When billing supplied no name or there was no billing address, the customer's own
        // lastname and firstname are used, joined by a space and not trimmed.
        if (order_head.getBuyer_name().isEmpty()) {
            order_head.setBuyer_name(MpUtils.getStringIfSet(customer, "lastname") + " " + MpUtils.getStringIfSet(customer, "firstname"));
        }
        // Double quotes are stripped from the payment type.
        order_head.setPayment_code(MpUtils.getStringIfSet(mpOrder, "payment_type").replace("\"", ""));
        // Field codes are compared in lower case and later fields overwrite earlier ones: cf and
        // administrative-tax-code both set the fiscal code, piva sets the VAT number, and fattura
        // with value true marks the order B2B with an invoice note.
        JSONArray order_additional_fields = MpUtils.getJSONArray(mpOrder, "order_additional_fields");         
        for (int i = 0; i < order_additional_fields.length(); i++) {
            JSONObject order_additional_field = order_additional_fields.getJSONObject(i);
            String code = MpUtils.getStringIfSet(order_additional_field, "code").toLowerCase();
            if (code.equals("cf")) {
                order_head.setBuyer_fiscal_code(MpUtils.getStringIfSet(order_additional_field, "value"));
            } 
            else if (code.equals("piva")) {
                order_head.setBuyer_vat(MpUtils.getStringIfSet(order_additional_field, "value"));
            } 
            else if (code.equals("nif") && order_head.getBuyer_vat().isEmpty()) { // se c'è piva non devo scrivere mai niente. nif è il codice fiscale spagnolo può non esserci e se c'è non sovrascrivere!
                order_head.setBuyer_vat(MpUtils.getStringIfSet(order_additional_field, "value"));
            } 
            else if (code.equals("pec")) {
                order_head.setBuyer_pec(MpUtils.getStringIfSet(order_additional_field, "value"));
            } 
            else if (code.equals("cod-destinatario")) {
                order_head.setBuyer_invoice_ecode(MpUtils.getStringIfSet(order_additional_field, "value"));
            } 
            else if (code.equals("fattura") && MpUtils.getStringIfSet(order_additional_field, "value").equalsIgnoreCase("true")) {
                order_head.setBuyer_checkout_message("Invoice required");
                order_head.setIs_b2b(1);
            } 
            else if (code.equals("administrative-tax-code")) { // ------------------- is fiscal code ------------------
                order_head.setBuyer_fiscal_code(MpUtils.getStringIfSet(order_additional_field, "value"));
            }
        }
        if (this.forceOrderB2B) {
            order_head.setIs_b2b(1);
        }
        // Order states collapse to four statuses: an empty state, staging, waiting acceptance and
        // the waiting debit states become standby; SHIPPING becomes accepted; SHIPPED, TO_COLLECT,
        // CLOSED and RECEIVED become sent; any other state, such as REFUSED or REFUNDED, becomes
        // cancelled.
        String orderStatus = mpOrder.getString("order_state").toUpperCase();
        if (orderStatus.isEmpty()) {
            order_head.setStatus("standby");
        }
        else if (orderStatus.equals("STAGING")) {
            order_head.setStatus("standby");
        }
        else if (orderStatus.equals("WAITING_ACCEPTANCE")) {
            order_head.setStatus("standby");
        }
        else if (orderStatus.equals("WAITING_DEBIT")) {
            order_head.setStatus("standby");
        }
        else if (orderStatus.equals("WAITING_DEBIT_PAYMENT")) {
            order_head.setStatus("standby");
        }
        else if (orderStatus.equals("SHIPPING")) {
            order_head.setStatus("accepted");
        }
        else if (orderStatus.equals("SHIPPED")) {
            order_head.setStatus("sent");
        }
        else if (orderStatus.equals("TO_COLLECT")) {
            order_head.setStatus("sent");
        }
        else if (orderStatus.equals("CLOSED")) {
            order_head.setStatus("sent");
        }
        else if (orderStatus.equals("RECEIVED")) {
            order_head.setStatus("sent");
        }
        else {
            order_head.setStatus("cancelled");
        }
        String order_state_reason_code = MpUtils.getStringIfSet(mpOrder, "order_state_reason_code").toLowerCase();
        // The reason code can force cancelled: a code containing cancel always does, one
        // containing refund only while the order has no shipping tracking, since && binds tighter
        // than ||. A refund reason on an order with tracking ABC keeps its mapped status.
        if (order_state_reason_code.contains("refund") && MpUtils.getStringIfSet(mpOrder, "shipping_tracking").equals("")|| order_state_reason_code.contains("cancel")) {
            order_head.setStatus("cancelled");
        }
        order_head.setShipping_code(MpUtils.getStringIfSet(mpOrder, "shipping_type_code"));
        // Price and marketplace fee come from the order totals; tracking and shipping company are
        // read back so setOrdersShipment works with the values the marketplace holds.
        order_head.setPrice(MpUtils.getDoubleIfSet(mpOrder, "total_price"));
        order_head.setMarketplace_fee(MpUtils.getDoubleIfSet(mpOrder, "total_commission"));

        order_head.setShipping_price(MpUtils.getDoubleIfSet(mpOrder, "shipping_price"));
        order_head.setTracking(MpUtils.getStringIfSet(mpOrder, "shipping_tracking"));
        order_head.setCourier_code(MpUtils.getStringIfSet(mpOrder, "shipping_company"));

        // The shipping date is taken from the first order line only.
        if (MpUtils.getArrayIfSet(mpOrder, "order_lines").length()>0) {
            order_head.setDate_shipping(MpUtils.getDateIfSet(mpOrder.getJSONArray("order_lines").getJSONObject(0), "shipped_date"));

        }

        // The marketplace country comes from the channel, not from the order.
        order_head.setMarketplace_country(this.credentialBundle.channel.getCountry());

        OrderBundle orderBundle = new OrderBundle();
        orderBundle.setOrder_head(order_head);
        orderBundle.setOrder_rows(new ArrayList<>());
        JSONArray rows = MpUtils.getArrayIfSet(mpOrder, "order_lines");
        Integer refundCount = 0;
        for (int i = 0; i < rows.length(); i++) {
            Order_row srOrderRow = this.fillOrderRow(rows.getJSONObject(i));
            orderBundle.getOrder_rows().add(srOrderRow);
            // The head's payment date is the first non-null debited date among the rows, in row
            // order; it stays null when no line is debited, which setOrdersCancellation and
            // setOrdersRefund use to tell paid from unpaid orders.
            if (order_head.getDate_payment() == null && srOrderRow.getDate_payment()!=null) {
                order_head.setDate_payment(srOrderRow.getDate_payment());
            }
            if (srOrderRow.getRefund_date() != null) {
                refundCount += 1;
            }
        }
        // The placeholder goes only into the first billing address line; the shipping fields are
        // left as read.
        if (order_head.getBuyer_address1().isEmpty()) {
            order_head.setBuyer_address1("information not available yet; please wait some minute"); //<-- fino al giro successivo non posso avere un indirizzo
        }
        // Applied after the reason-code override, so it only changes orders still in standby at
        // this point.
        if (order_head.getStatus().equals("standby") && this.standbyToAccepted) {
            order_head.setStatus("accepted");
        }

        this.saveOrderHeadPayloadResponse(order_head, mpOrder.toString());

        return orderBundle;
    }
   
    
    /**
     * Tries the markers CF:, PI: and NIF: in that order, case-insensitively, and returns the first
     * non-empty result, taken from the text after the marker's first occurrence. "note cf: ABC123
     * x" splits into "note " and " ABC123 x"; splitting that on single spaces gives an empty first
     * token, so ABC123 is returned. Only the first two tokens are checked, so two spaces before
     * the code give an empty result.
     */
    private String extractFiscalCodeFromAdditionalInfo(String additional_info) {
        Function<String, String> extract = (splitRegexp) -> {
            String _elems[] = additional_info.split(splitRegexp);
            if (_elems.length <= 1) return "";
            String elems[] = _elems[1].split(" ");
            if (elems.length == 0) return "";
            if (elems[0].length() > 0) return elems[0];
            if (elems.length > 1 && elems[1].length() > 0) return elems[1];
            return "";
        };
        String res;
        res = extract.apply("(?i)CF:");
        if (!res.isBlank()) return res;
        res = extract.apply("(?i)PI:");
        if (!res.isBlank()) return res;
        res = extract.apply("(?i)NIF:");
        if (!res.isBlank()) return res;
        return "";
    }

    /**
     * Maps one order line to an Order_row. product_id holds the line's order_line_id, which
     * setOrderAccepted and setOrdersRefund send back as the line id; § in the offer SKU and the
     * line id is turned into /.
     */
    private Order_row fillOrderRow(JSONObject mpRow) throws Exception {
        Order_row order_row = new Order_row();
        order_row.setNote("SKU Prodotto: " + MpUtils.getStringIfSet(mpRow, "product_sku"));
        order_row.setSku(MpUtils.getStringIfSet(mpRow, "offer_sku").replace("§", "/"));
        order_row.setProduct_id(MpUtils.getStringIfSet(mpRow, "order_line_id").replace("§", "/"));
        order_row.setTitle(MpUtils.getStringIfSet(mpRow, "product_title"));
        order_row.setPrice(MpUtils.getDoubleIfSet(mpRow, "price_unit"));
        order_row.setQuantity(MpUtils.getIntIfSet(mpRow, "quantity"));
        order_row.setShipping_price(MpUtils.getDoubleIfSet(mpRow, "shipping_price"));
        order_row.setPrice_total(MpUtils.getDoubleIfSet(mpRow, "total_price"));
        if (!MpUtils.getStringIfSet(mpRow, "price_additional_info").isEmpty()) {
            // The note always begins with the product SKU label, so each extra part (price info,
            // line state, state reason label) is appended after " / ".
            String separator = order_row.getNote().isEmpty() ? "" : " / ";
            order_row.setNote(order_row.getNote()  + separator + mpRow.getString("price_additional_info"));
        }
        if (!MpUtils.getStringIfSet(mpRow, "order_line_state").isEmpty()) {
            String separator = order_row.getNote().isEmpty() ? "" : " / ";
            order_row.setNote(order_row.getNote()  + separator + mpRow.getString("order_line_state"));
        }
        if (!MpUtils.getStringIfSet(mpRow, "order_line_state_reason_label").isEmpty()) {
            String separator = order_row.getNote().isEmpty() ? "" : " / ";
            order_row.setNote(order_row.getNote()  + separator + mpRow.getString("order_line_state_reason_label"));
        }
        order_row.setDate_shipping(MpUtils.getDateIfSet(mpRow, "shipped_date"));
        // il "debited_date" noi lo usiamo come data pagamento 
        order_row.setDate_payment(MpUtils.getDateIfSet(mpRow, "debited_date"));
        // refund
        Double refund_price = 0d;
        // Refund amounts are summed over all refunds except reason REFUND_23, and the reason and
        // date come from the last counted refund. Counted refunds of 5 and 3 give 8; with none
        // counted the refund price is 0 and the refund date stays unset.
        JSONArray refunds = MpUtils.getArrayIfSet(mpRow, "refunds");
        for (int i = 0; i < refunds.length(); i++) {
            JSONObject refund = refunds.getJSONObject(i);
            String refundReason = MpUtils.getStringIfSet(refund, "reason_code");
            if (!refundReason.equalsIgnoreCase("REFUND_23")) {
                refund_price = refund_price + MpUtils.getDoubleIfSet(refund, "amount");
                order_row.setRefund_reason(MpUtils.getStringIfSet(refund, "reason_code"));
                order_row.setRefund_date(MpUtils.getDateIfSet(refund, "transaction_date"));
            }
        }
        order_row.setRefund_price(refund_price);
        order_row.setCategory_id(MpUtils.getStringIfSet(mpRow, "category_code"));
        order_row.setCategory_name(MpUtils.getStringIfSet(mpRow, "category_label"));
        // The image is the first media of type large that has a URL, or else the last media if it
        // has one; its URL is appended to apiServer.
        if (mpRow.has("product_medias")) {
            JSONArray product_medias = mpRow.getJSONArray("product_medias");
            for (int i = 0; i < product_medias.length(); i++) {
                JSONObject product_media = product_medias.getJSONObject(i);
                String type = product_media.getString("type").toLowerCase();                
                if (i==product_medias.length()-1 || type!=null && type.equals("large")) {
                    if (product_media.has("media_url")) {
                        order_row.setImage_url(this.apiServer + product_media.get("media_url").toString());
                        break;
                    }
                }
            }
        }
        return order_row;
    }
    
    /**
     * Records the request summary first, then sends an empty PUT to the cancel endpoint. On
     * failure the status message gets the error plus, for marketplace exceptions, the original
     * message; the saved response also carries any logged HTTP error detail, which the status
     * message does not.
     */
    private void setOrderCancel(OrderBundle orderBundle) {
        try {
            JSONObject payload = new JSONObject();
            this.saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), orderBundle.getOrder_head().getCode() + " cancelled");
            this.getMiraklRestService().rest("orders/" + orderBundle.getOrder_head().getCode() + "/cancel", null, payload, "PUT");
        }
        catch (Exception ex) {
            String msg = "setOrderCancel error: " + ex.getMessage();
            if (ex instanceof MarketplaceException) {
                msg += "\n" + ((MarketplaceException)ex).getOriginalMessage();
            }
            orderBundle.getOrder_head().setStatus_message(msg);
            if (ex instanceof ApiHttpError) {
                String logged = ((ApiHttpError)ex).getErrorLogging();
                if (StringUtils.isNotBlank(logged)) {
                    msg += "\n" + logged;
                }
            }
            this.saveOrderHeadStatusPayloadResponse(orderBundle.getOrder_head(), msg);
        }
    }
    
    
    /**
     * Sends one entry per row with the accepted flag and the row's line id, so the whole order is
     * accepted or refused at once. The payload is saved as the request before the call; failures
     * are recorded the same way as in setOrderCancel and never propagate.
     */
    private void setOrderAccepted(OrderBundle orderBundle, Boolean accepted) {
        try {
            JSONObject payload = new JSONObject();
            JSONArray payloadRows = new JSONArray();
            for (Order_row order_row : orderBundle.getOrder_rows()) {
                JSONObject payloadRow = new JSONObject();
                payloadRow.put("accepted", accepted ? "true" : "false");
                payloadRow.put("id", order_row.getProduct_id());
                payloadRows.put(payloadRow);
            }
            payload.put("order_lines", payloadRows);
            this.saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), payload.toString());
            this.getMiraklRestService().rest("orders/" + orderBundle.getOrder_head().getCode() + "/accept", null, payload, "PUT");
        }
        catch (Exception ex) {
            String msg = "setOrderAccepted error: " + ex.getMessage();
            if (ex instanceof MarketplaceException) {
                msg += "\n" + ((MarketplaceException)ex).getOriginalMessage();
            }
            orderBundle.getOrder_head().setStatus_message(msg);
            if (ex instanceof ApiHttpError) {
                String logged = ((ApiHttpError)ex).getErrorLogging();
                if (StringUtils.isNotBlank(logged)) {
                    msg += "\n" + logged;
                }
            }
            this.saveOrderHeadStatusPayloadResponse(orderBundle.getOrder_head(), msg);
        }
    }

    /**
     * Refunds every line of each paid order in full: amount is unit price times quantity, so 12.5
     * × 2 = 25, plus the line's shipping price as shipping_amount, empty tax arrays and the
     * configured reason code. Orders without a head payment date build no lines and send nothing.
     * Per-order failures go to the status message; only errors outside that handling reach
     * exception().
     */
    public OrdersBundle setOrdersRefund(OrdersBundle ordersBundle) throws Exception {
        OrdersBundle ret = ordersBundle;
        try {
            for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
                JSONObject payload = new JSONObject();
                JSONArray payloadRows = new JSONArray();
                for (Order_row order_row : orderBundle.getOrder_rows()) {
                    if (orderBundle.getOrder_head().getDate_payment()!=null) {
                        JSONObject payloadRow = new JSONObject();
                        payloadRow.put("amount", order_row.getPrice()*order_row.getQuantity());
                        payloadRow.put("currency_iso_code", orderBundle.getOrder_head().getCurrency());
                        payloadRow.put("order_line_id", order_row.getProduct_id());
                        payloadRow.put("quantity", order_row.getQuantity());
                        payloadRow.put("reason_code", this.refundReasonCode);
                        payloadRow.put("shipping_amount", order_row.getShipping_price());
                        payloadRow.put("shipping_taxes", new JSONArray());
                        payloadRow.put("taxes", new JSONArray());
                        payloadRows.put(payloadRow);
                    }
                }
                if (payloadRows.length() > 0) {
                    payload.put("refunds", payloadRows);
                    try {
                        this.saveOrderHeadStatusPayloadRequest(orderBundle.getOrder_head(), payload.toString());
                        this.getMiraklRestService().rest("orders/refund", null, payload, "PUT");
                    }
                    catch (Exception ex) {
                        String msg = "setOrdersRefund error: " + ex.getMessage();
                        if (ex instanceof MarketplaceException) {
                            msg += "\n" + ((MarketplaceException)ex).getOriginalMessage();
                        }
                        orderBundle.getOrder_head().setStatus_message(msg);
                        if (ex instanceof ApiHttpError) {
                            String logged = ((ApiHttpError)ex).getErrorLogging();
                            if (StringUtils.isNotBlank(logged)) {
                                msg += "\n" + logged;
                            }
                        }
                        this.saveOrderHeadStatusPayloadResponse(orderBundle.getOrder_head(), msg);
                    }
                }
            }
        }
        catch (Exception ex) {
            this.exception("MP_SYS_ERROR", "setOrdersRefund", ex);
        }
        return ret;
    }
    
    /**
     * On failure the exception replaces the thread's slot in threadsData, where getListings finds
     * and rethrows it; the report through exception() is wrapped so nothing escapes the thread.
     */
    private Runnable getListingsPageThreadDefine() {
        return new Runnable(){
            public void run(){
                try {
                    MiraklCommonDriver.this.getListingsPage();
                }
                catch (Exception ex) {
                    try {
                        MiraklCommonDriver.this.threadsData.put(Thread.currentThread().getId(), ex);
                        MiraklCommonDriver.this.exception("MP_SYS_ERROR", "getListings - thread", ex);
                    }
                    catch (Exception ex2) {
                    }
                }
            }
        };
    }
    
    /**
     * Returns the raw offers response filtered by the sku parameter, with no paging or shop
     * filter.
     */
    public JSONObject getListingBySku(String sku) throws Exception{
        Integer maxChunk = 100;
        Integer currChunk = 0;
        JSONObject params = new JSONObject();
        currChunk = 0;
        params.put("sku", sku);
        return this.getMiraklRestService().rest("offers", params);
    }
    
    /**
     * Reads the page number stored under the current thread's id, fetches that page of 100 offers
     * and stores the converted active offers back under the same id; the return value is the total
     * page count. Page 3 uses offset 200, and total_count 250 gives 2 + 1 = 3 pages.
     */
    private Integer getListingsPage() {
        Integer ret = 0;
        Long threadId = Thread.currentThread().getId();
        Integer pageNr = (Integer)this.threadsData.get(threadId);
        List<ListingBundle> listToRet = new ArrayList<>();
        Integer maxPerPage = 100;
        try {        
            JSONObject params = new JSONObject();            
            Integer currChunk = 0;
            params.put("max", maxPerPage.toString());
            params.put("offset", (pageNr - 1) * maxPerPage);
            if (StringUtils.isNotBlank(this.credentialBundle.credential.getMarketplace_app_id())) {
                params.put("shop_id", Integer.valueOf(this.credentialBundle.credential.getMarketplace_app_id()));
            }
            JSONObject response = this.getMiraklRestService().rest("offers", params);
            JSONArray mpOffers = response.getJSONArray("offers");
            currChunk = mpOffers.length();
            for (int i = 0; i < currChunk; i++){
                JSONObject mpOffer = mpOffers.getJSONObject(i);
                // Inactive offers are skipped but still counted in total_count, so a page can
                // yield fewer than 100 listings.
                if (mpOffer.getBoolean("active")) {
                    ListingBundle listingBundle = new ListingBundle();
                    listingBundle.init();
                    listingBundle.setChannel(this.credentialBundle.getChannel());
                    Listing listing = listingBundle.getListing();
                    Product product = listingBundle.getProduct();
                    ShippingSetting shippingSetting = listingBundle.getShippingSetting();

                    // These fields are read with get(), so an offer missing any of them fails the
                    // whole page.
                    listing.setChannel_category(mpOffer.get("category_code").toString());
                    listing.setDescription(mpOffer.get("description").toString());
                    listing.setDelivery_days(MpUtils.getIntIfSet(mpOffer, "leadtime_to_ship"));
                    ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
                    // The offer's cheapest shipping price and type are kept as a single shipping
                    // detail.
                    shippingSetting.getDetails().add(shippingSettingDetail);                    
                    shippingSettingDetail.setShipping_fee(MpUtils.getDoubleIfSet(mpOffer, "min_shipping_price"));
                    shippingSettingDetail.setShipping_code(MpUtils.getStringIfSet(mpOffer, "min_shipping_type"));
                    listing.setPrice(mpOffer.getDouble("price"));
                    JSONArray product_references = MpUtils.getJSONArray(mpOffer, "product_references");
                    // References fill the identifier matching their type, compared
                    // case-insensitively; other types are ignored and a later reference of the
                    // same type overwrites an earlier one.
                    for (int li = 0; li < product_references.length(); li++) {
                        JSONObject product_reference = product_references.getJSONObject(li);
                        if (product_reference.getString("reference_type").equalsIgnoreCase("EAN")) {
                            product.setEan(product_reference.getString("reference"));
                        }
                        else if (product_reference.getString("reference_type").equalsIgnoreCase("ISBN")) {
                            product.setIsbn(product_reference.getString("reference"));
                        }
                        else if (product_reference.getString("reference_type").equalsIgnoreCase("ASIN")) {
                            product.setAsin(product_reference.getString("reference"));
                        }
                        else if (product_reference.getString("reference_type").equalsIgnoreCase("MPN")) {
                            product.setMpn(product_reference.getString("reference"));
                        }
                        else if (product_reference.getString("reference_type").equalsIgnoreCase("BRAND")) {
                            product.setBrand(product_reference.getString("reference"));
                        }
                    }
                    product.setSku(mpOffer.get("product_sku").toString());
                    listing.setTitle(mpOffer.get("product_title").toString());
                    listing.setQuantity(mpOffer.getDouble("quantity"));
                    listing.setSku(mpOffer.get("shop_sku").toString());
                    // The shop SKU doubles as listing id, matching what readListingsReport assigns
                    // after a successful import.
                    listing.setListing_id(listing.getSku());
                    product.setTitle(listing.getTitle());
                    product.setDescription(listing.getDescription());
                    setListingUrl(listingBundle);
                    listToRet.add(listingBundle);
                }
            }
            Integer total_count = response.getInt("total_count");
            ret = (total_count / maxPerPage) + ((total_count % maxPerPage) > 0 ? 1 : 0);
        }
        catch (Exception ex) {
            // The throw happens before the list is stored, so for a worker the slot keeps its page
            // number until the runnable puts the exception there.
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getListingsPage", ex);
        }
        threadsData.put(threadId, listToRet);
        return ret;
    }

    /**
     * Prefix for listing URLs; buildListingUrl appends the first non-empty product identifier to
     * it.
     */
    protected abstract String getBaseListingUrl();

    /**
     * Picks the first non-empty of EAN, ISBN, ASIN and MPN, in that order, and returns an empty
     * string when all are empty.
     */
    protected String buildListingUrl(Listing listing, Product product){
        final String baseListingUrl = getBaseListingUrl();
            if (!product.getEan().isEmpty()) {
                return baseListingUrl + product.getEan();
            } else if (!product.getIsbn().isEmpty()) {
                return baseListingUrl + product.getIsbn();
            } else if (!product.getAsin().isEmpty()) {
                return baseListingUrl + product.getAsin();
            } else if (!product.getMpn().isEmpty()) {
                return baseListingUrl + product.getMpn();
            }
        return "";
    }

    /**
     * Sets the URL and merges please_write_the_url = 1 into the existing driver_data JSON,
     * starting from an empty object when there is none, so other keys are kept.
     */
    protected void setListingUrl(ListingBundle listingBundle) {
        Listing listing = listingBundle.getListing();
        Product product = listingBundle.getProduct();
        listing.setUrl( buildListingUrl(listing, product));
        JSONObject driver_data = new JSONObject(listing.getDriver_data() == null ? "{}" : listing.getDriver_data().toString());
        driver_data.put("please_write_the_url", 1);
        listing.setDriver_data(driver_data.toString());
    }

    protected JSONArray csv2json(String buffer) throws Exception {
        JSONArray ret = new JSONArray();
        buffer = buffer.replaceAll("\\\\", "§§§§");
        CSVReader reader = null;
        if (buffer.length() > "\"sku\",\"".length() && buffer.substring(0, "\"sku\",\"".length()).equalsIgnoreCase("\"sku\",\""))
            reader = new CSVReader(new StringReader(buffer), ',', '\"');
        else
            reader = new CSVReader(new StringReader(buffer), ';', '\"');
        String colNames[] = reader.readNext();
        Integer rowCntr = 1;
        String line[];
        while ((line = reader.readNext()) != null) {
            rowCntr += 1;
            try {
                JSONObject item = new JSONObject();
                for (int colsCntr = 0; colsCntr < colNames.length; colsCntr++) {
                    // A row shorter than the header fails on the missing index and is reported
                    // through exception() with its text; extra cells in a longer row are dropped.
                    item.put(colNames[colsCntr], line[colsCntr].replaceAll("§§§§", "\\\\"));
                }
                ret.put(item);
            }
            catch (Exception ex) {
                this.exception("MP_APP_ERROR", "csv2json", "Exception on csv at line "+rowCntr.toString() + "; line text: ---"+Arrays.toString(line)+"--- exception message: " + ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Runs the pre-send checks on every listing; failures are marked done with class error and
     * code MP_LISTING_ERROR_PRE_SEND and returned in a new bundle. When removeFromSource is true
     * they are also removed from the input through the iterator, which keeps the loop valid while
     * the list shrinks.
     */
    protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle, Boolean removeFromSource) throws Exception {        
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while(iter.hasNext()) {
            ListingBundle listingBundle = iter.next();
            Listing listing = listingBundle.getListing();
            Product product = listingBundle.getProduct();
            String errorMessage = this.avoidFatalOnSetListing(listing, product);
            if (!errorMessage.isEmpty()) {
                listing.setMessage_class("error");
                listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                listing.setMessage_content(errorMessage);
                listing.setStatus("done");
                ret.getListingBundles().add(listingBundle);
                if (removeFromSource) {
                    iter.remove();
                }
            }
        }
        return ret;
    }

    /**
     * Returns all problems joined with newlines, empty when the listing may be sent. The SKU is
     * always required; title, a positive price and an EAN or ISBN are required only for insert and
     * update. An EAN must be at most 13 digits, so "12345ABC" or a 14-digit value is malformed.
     */
    protected String avoidFatalOnSetListing(Listing listing, Product product) {
        String errorMessage = "";
        if (listing.getSku().isEmpty()) {
            errorMessage += "listing SKU is required\n";
        }
        if (listing.getAction().equals("insert") || listing.getAction().equals("update")) {
            if (product.getTitle().isEmpty()) {
                errorMessage += "listing description is required\n";
            }
            if (listing.getPrice() <= 0d) {
                errorMessage += "listing price is required\n";
            }
            if (product.getEan().isEmpty() && product.getIsbn().isEmpty()) {
                errorMessage += "product id (EAN|ISBN) is required\n";
            }
            if (!product.getEan().isEmpty() && (product.getEan().length() > 13 || !product.getEan().matches("[0-9]+"))) {
                errorMessage += "product EAN malformed\n";
            }
        }
        return errorMessage;
    }
    
    /**
     * Semicolon is the default separator.
     */
    protected void csvAppend(StringBuilder csv, String value) {
        csvAppend(csv, value, ";");

    }

    /**
     * Wraps the value in quotes, doubles inner quotes and appends the separator, so a"b becomes
     * "a""b" followed by the separator.
     */
    protected void csvAppend(StringBuilder csv, String value, String separator) {
        csv.append("\"").append(value.replace("\"", "\"\"")).append("\"").append(separator);
    }

    /**
     * Returns a resolver for the constructor's credentialToApiServer parameter: a credential
     * holding an OAuth token gets the host the OAuth client derives for the channel code, any
     * other credential goes to the given fallback. The check runs each time the function is
     * applied, not when it is built.
     */
    public static Function<Credential, String> getApiServerFunction(String channelCode, Function<Credential, String> apiserverfunction) {
        return (Credential credential)-> {
            Optional<OAuthResponse> oauthToken = MiraklOAuthRestService.getOAuthToken(credential);
            if (oauthToken.isPresent()) {
                return MiraklOAuthRestService.getHost(credential, channelCode);
            } else {
                return apiserverfunction.apply(credential);
            }
        };
    }
    
    /**
     * Returns the raw account response; any failure is wrapped in RuntimeException.
     */
    public JSONObject getAccountInformation() {
        try {
            return this.getMiraklRestService().rest("account");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Maps each carrier to a Courier with its code and label; failures are wrapped in
     * RuntimeException.
     */
    public List<Courier> getCouriersAvailable() throws Exception {
        List<Courier> ret = new ArrayList<>();  
        try {
            JSONObject res = this.getMiraklRestService().rest("shipping/carriers");
            JSONArray carriers = MpUtils.getArrayIfSet(res, "carriers");
            for (int i = 0; i < carriers.length(); i++) {
                JSONObject carrier = carriers.getJSONObject(i);
                Courier courier = new Courier();
                courier.setCode(carrier.get("code").toString());
                courier.setName(carrier.get("label").toString());
                ret.add(courier);
            }   
            return ret;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
   
    /**
     * Maps each logistic class to a Channel_shipping whose channel_code holds the class code and
     * whose name holds its label; failures are wrapped in RuntimeException.
     */
    public List<Channel_shipping> getChannelsShippingAvailable() throws Exception {
        List<Channel_shipping> ret = new ArrayList<>();
        try {
            JSONObject res = this.getMiraklRestService().rest("shipping/logistic_classes");
            JSONArray chObjs = MpUtils.getArrayIfSet(res, "logistic_classes");
            for (int i = 0; i < chObjs.length(); i++) {
                JSONObject obj = chObjs.getJSONObject(i);
                Channel_shipping cs = new Channel_shipping();
                cs.setChannel_code(obj.get("code").toString());
                cs.setName(obj.get("label").toString());
                ret.add(cs);
            }
            return ret;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}

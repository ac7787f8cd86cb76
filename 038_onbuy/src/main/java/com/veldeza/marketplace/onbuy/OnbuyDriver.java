/*
 * Connects the marketplace-driver framework to a marketplace REST API. It downloads orders,
 * categories, seller delivery templates and listings, turns them into the framework's bundles, and
 * pushes shipment, cancellation, refund and listing changes back. Every call goes through the
 * private four-argument rest method, which obtains and refreshes an access token, builds the query
 * string and turns any non-200 reply into a MarketplaceException. Listing writes run only
 * asynchronously: one background worker resolves OPCs from EANs, deletes, updates and inserts
 * offers in batches with 429 retries, and feeds finished listings into a queue that later polling
 * calls drain.
 */
package com.veldeza.marketplace.onbuy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.listing.ListingToBePublished;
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

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnbuyDriver extends MarketplaceDriver {

	private static final Logger logger = LoggerFactory.getLogger(OnbuyDriver.class);
    
    // CONTROLLER API CONSTANTS
    protected String apiServer = "https://api.onbuy.com/v2/";
    /**
     * Sent as site_id with the requests built in this class, except the credential check and the
     * token request.
     */
    protected String apiSiteId = "2000";
    
    
    // CONTROLLER API AUTHENTICATION PROPERTIES
    protected Date tokenDate = null;
	
	/**
	 * Extends the inherited result constants with one code specific to this marketplace.
	 */
	public static class ONBUY_RESULTS extends MarketplaceDriver.RESULTS {
		public static final String ONBUY_ERROR = "ONBUY_ERROR";
	}

	public OnbuyDriver(CredentialBundle credentialBundle){
		super(credentialBundle);
		// Starts with an empty token, so the first rest call requests a fresh one instead of
		// reusing a stored value. tokenDate stays null, so the age check is skipped until that
		// request has run.
		credentialBundle.getCredential().setToken("");
	}
	
	
	public static Boolean isCreateProductOnOfferErrorSupported() throws Exception {
		return true;
	}


	// REQUIRED METHODS
	public static List<String> getUneditableProperties(String className) {
		// Lists the order header and order row fields users may not edit. Matching is on the exact
		// simple class name; any other class name yields an empty list.
		List<String> ret = new ArrayList<>();
		if (className.equals(Order_head.class.getSimpleName())) {
			ret.add("code");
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
			ret.add("buyer_fiscal_code");
			ret.add("buyer_vat");
			ret.add("date_order");
			ret.add("date_payment");
			ret.add("price");
			ret.add("problem_description");
			ret.add("shipping_price");
			ret.add("shipping_code");
			ret.add("buyer_checkout_message");
			ret.add("price_discount_markup");
			ret.add("payment_code");
			ret.add("status");
			ret.add("status_message");
			ret.add("shipping_insurance_price");
			ret.add("shipping_code");
			ret.add("shipping_note");
		} else if (className.equals(Order_row.class.getSimpleName())) {
			ret.add("price");
			ret.add("product_id");
			ret.add("quantity");
			ret.add("shipping_price");
			ret.add("sku");
			ret.add("title");
		}
		return ret;
	}
	
	public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {
		// ret is the same object as parsedEntity, so the caller's entity is changed in place and
		// also returned. Each entry pairs a setting field with a FieldSettingConstraint. A setting
		// type that matches no branch receives an empty map, which replaces any constraints it
		// already had.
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
			fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));
			fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
			fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
			fc.put("lowest_price_include_fee_before_check", 
					new FieldSettingConstraint(false, false, false, true));
			fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0.0, true));
			fc.put("markup_fixed", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("markup_perc", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));
		} else if (parsedEntity instanceof PaymentSetting) {
			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<String>(), false));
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
			fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
			fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));

			//DETAILS
			Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
			// Shipping constraints live on the detail rows. The entity's details list is replaced
			// by a single template detail carrying its own constraint map, while the top-level map
			// covers only the rule and the fulfilment channel.
			List<ShippingSettingDetail> details = new ArrayList<>();
			ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
			fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
			fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true, false, false, true));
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
			fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));
			fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
			fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));

			shippingSettingDetail.setFieldConstraints(fcDetails);
			details.add(shippingSettingDetail);
			((ShippingSetting) parsedEntity).setDetails(details);
		} else if (parsedEntity instanceof TemplateSetting) {
			fc.put("template", new FieldSettingConstraint(true, false, "", true));
		} else if (parsedEntity instanceof TitleSetting) {
			fc.put("title_format", new FieldSettingConstraint(true, false, "", true));
			fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));
		} else if (parsedEntity instanceof PolicySetting) {
			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("return_policy", new FieldSettingConstraint(false, false, "", false));
			fc.put("return_days", new FieldSettingConstraint(false, false, 0, false));
			fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", false));
			fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", false));
			fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
		}
		ret.setFieldConstraints(fc);
		return ret;
	}

	// OPTIONAL METHODS
	public static Boolean isInventoryDownloadSupported() {
		return true;
	}

	public static Integer getPreferredListingBatchSize() {
		// Preferred number of listings per batch handed to this driver; updateListing then splits
		// each batch into posts of 5 to 2000 offers.
		return 5000;
	}
	
	public static boolean isListingUploadSerial() {
		return true;
	}

	public static Boolean isRelevanceSupported() throws Exception {
		return true;
	}
	
	public Boolean checkCredential() {
		// Any successful fetch of the seller record for the stored merchant id counts as valid
		// credentials. Because rest first requests a token, a bad key or secret also fails here.
		// Any exception is stored through setFailureException, and the method returns false
		// instead of throwing.
		Boolean ret = false;
		try {
			rest("sellers/" + credentialBundle.getCredential().getMerchant_id());
			ret = true;
		} catch (Exception ex) {
			setFailureException(ex);
		}
		return ret;
	}
	
    public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
        // we set last 7 days by default here
        Calendar cal = Calendar.getInstance();
        Date to = cal.getTime();
        cal.add(Calendar.DATE, -7);
        Date from = cal.getTime();

        return getOrders(systemBundle, from, to);
    }
	
	public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        
        OrdersBundle ret = new OrdersBundle();
        ret.orderBundles = new ArrayList<>();
        
        JSONObject params = new JSONObject();
        params.put("site_id", apiSiteId);
        params.put("filter[status]", "all");
        params.put("filter[modified_since]", MpUtils.datetime2mysql(fromDate));
        params.put("previously_exported", "1");
        params.put("limit", "20");
        // offset and retrieved both advance by the number of rows the page actually returned, and
        // the loop stops once retrieved reaches the metadata total_rows. For example, total_rows
        // 45 gives pages of 20, 20 and 5: three calls with offsets 0, 20 and 40.
        Integer offset = 0;
        Integer retrieved = 0;
        Integer totalRows = 0;
        List<JSONObject> allMpOrders = new ArrayList<>();
        do {
            params.put("offset", offset.toString());

            JSONObject response = rest("orders", params);
            JSONArray mpOrders = MpUtils.getJSONArray(response, "results");

            for(int i = 0; i < mpOrders.length(); i++) {
                JSONObject mpOrder = mpOrders.getJSONObject(i);
                allMpOrders.add(mpOrder);
            }

            offset += mpOrders.length();
            retrieved += mpOrders.length();
            totalRows = MpUtils.getIntIfSet(MpUtils.getObjIfSet(response, "metadata"), "total_rows");
            
        } while (retrieved < totalRows);

        // OPCs from every product row of every order are collected first, so product details are
        // fetched in batches of 100 rather than once per order.
        List<String> opcList = new ArrayList<>(); 
        for (JSONObject mpOrder : allMpOrders) {

        	JSONArray products = mpOrder.getJSONArray("products");
            for(int j = 0; j < products.length(); j++) {
                JSONObject product = products.getJSONObject(j);
                String opc = product.optString("opc");
                if (opc != null) {
                	opcList.add(opc);
                }
            }
        }
        
        // getProductInfos pauses 6 seconds after each batch of 100 OPCs, so 250 product rows wait
        // about 18 seconds here. Orders whose products are missing from the map still convert,
        // with a warning set by setOrderRows.
        Map<String, JSONObject> mapOpcToProductInfos = getProductInfos(opcList);
        
        for (JSONObject mpOrder : allMpOrders) {
            ret.orderBundles.add(getOrderBundle(mpOrder, mapOpcToProductInfos));
        }
        
        return ret;
    }

	public OrdersBundle getOrder(String orderId) throws Exception{
        OrdersBundle ret = new OrdersBundle();
        ret.orderBundles = new ArrayList<>();
        
        JSONObject params = new JSONObject();
        params.put("site_id", apiSiteId);
        // Any failure inside this block, including an empty results object, is passed to exception
        // with the getOrder context.
        try {
            JSONObject response = rest("orders/" + orderId, params) ;
            JSONObject mpOrder = MpUtils.getObjIfSet(response, "results");
            // An empty results object means the marketplace returned no order for this id.
            if(mpOrder.length() == 0) {
                exception("MP_APP_ERROR", "getOrder", "Order not found");
            }

            // OPCs are collected per product row, as in getOrders.
            List<String> opcList = new ArrayList<>();
            JSONArray products = MpUtils.getJSONArray(mpOrder, "products");
            for (int j = 0; j < products.length(); j++) {
                opcList.add(products.getJSONObject(j).optString("opc"));
            }
            Map<String, JSONObject> mapOpcToProductInfos = getProductInfos(opcList);
            ret.orderBundles.add(getOrderBundle(mpOrder, mapOpcToProductInfos));
        } catch (Exception ex) {
            exception("MP_APP_ERROR", "getOrder", ex);
        }
        
        return ret;
	}

	public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Acceptance makes no marketplace call; the bundle is returned unchanged.
        return ordersBundle;
	}

	public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
        // Payment makes no marketplace call; the bundle is returned unchanged.
        return ordersBundle; 
	}
	
	public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		// Sends every order in the bundle in one dispatch request and returns the same bundle. Any
		// order the marketplace does not confirm gets a status message.
		OrdersBundle ret = ordersBundle;
               
        // Tracking providers are keyed by their exact name. A courier gets tracking attached only
        // when its normalised code equals one of these names.
        HashMap<String, JSONObject> trackingProvidersMap = new HashMap<String, JSONObject>();
        
        JSONObject params = new JSONObject();
        params.put("site_id", apiSiteId);
        JSONObject response = rest("orders/tracking-providers", params);
        JSONArray trackingProviders = MpUtils.getJSONArray(response, "results");
        
        for (int i = 0; i < trackingProviders.length(); i++) {
        	JSONObject result = trackingProviders.getJSONObject(i);
        	trackingProvidersMap.put(result.get("name").toString(), result);
        }
        
        JSONObject payload = new JSONObject();
        payload.put("site_id", apiSiteId);
        
        JSONArray orders = new JSONArray();
        
        
        for (OrderBundle orderBundle : ordersBundle.orderBundles) {
        	Order_head order_head = orderBundle.getOrder_head(); 
        	JSONObject order = new JSONObject();
        	order.put("order_id", order_head.getCode());
        	
        	// Tracking is added only when the order has a tracking number and its courier code is
        	// in the bundle's courier map. Otherwise the order is still dispatched, just without
        	// tracking.
        	if (!order_head.getTracking().isEmpty() && ordersBundle.couriers != null && ordersBundle.couriers.containsKey(order_head.getCourier_code())) {
        		Courier courier = ordersBundle.couriers.get(order_head.getCourier_code());
        		// The courier code falls back to the courier name when the code is empty.
        		// Underscores then become hyphens and parentheses are dropped, so Fast_Post(24h)
        		// becomes Fast-Post24h, which must match a provider name exactly.
        		String courierCode = (courier.getCode().equals("") ? courier.getName() : courier.getCode()).replaceAll("_", "-").replaceAll("\\(", "").replaceAll("\\)", "");
        		if (trackingProvidersMap.containsKey(courierCode)) {
	        		
	        		JSONObject tracking = new JSONObject();
	        		tracking.put("tracking_id", trackingProvidersMap.get(courierCode).get("tracking_id").toString());
	        		tracking.put("number", order_head.getTracking());
	        		order.put("tracking", tracking);
        		}
        	}

            // The per-order JSON goes to saveOrderHeadStatusPayloadRequest before the dispatch
            // call, so this step runs even when that call throws.
            saveOrderHeadStatusPayloadRequest(order_head, order);
            orders.put(order);
        }
        
        payload.put("orders", orders);
              
        // Dispatch is a PUT with a JSON body. A non-200 reply throws from rest before any order
        // receives a status message.
        response = rest("orders/dispatch", null, payload, "PUT");
        
		JSONObject results = MpUtils.getObjIfSet(response, "results");
        for (OrderBundle orderBundle : ordersBundle.orderBundles) {
        	Order_head order_head = orderBundle.getOrder_head();
        	// Each order code is looked up in the results object. Any entry without a true success
        	// flag has its raw JSON appended to the order's status message.
        	if (!MpUtils.getBooleanIfSet(MpUtils.getObjIfSet(results, order_head.getCode()), "success")) {
        		order_head.setStatus_message("error during set order shipped (" + MpUtils.getObjIfSet(results, order_head.getCode()).toString() + ")");
        	}
        }
        
        return ret;
	}
	
	public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;    
        
        JSONObject payload = new JSONObject();
        payload.put("site_id", apiSiteId);
        
        JSONArray orders = new JSONArray();
        
        // ordersMap links each returned order_id back to its bundle so a failure is reported on
        // the right head. If two bundles share a code, the later one wins.
        HashMap<String, OrderBundle> ordersMap = new HashMap<String, OrderBundle>();
        
        for (OrderBundle orderBundle : ordersBundle.orderBundles) {
        	Order_head order_head = orderBundle.getOrder_head();
        	ordersMap.put(order_head.getCode(), orderBundle);
        	JSONObject order = new JSONObject();
        	order.put("order_id", order_head.getCode());
        	// Every order is cancelled with the same reason id 1; there is no per-order reason.
        	order.put("order_cancellation_reason_id", 1);
        	orders.put(order);
        }
        
        payload.put("orders", orders);
              
        // Sent as a PUT with a JSON body. Outcomes come back as an array of entries, each naming
        // its order_id.
        JSONObject response = rest("orders/cancel", null, payload, "PUT");
        
        JSONArray results = MpUtils.getJSONArray(response, "result");
        for (int i = 0; i < results.length(); i++) {
        	JSONObject result = results.getJSONObject(i);
        	// Only failed entries whose order_id belongs to this batch are annotated; successes
        	// and unknown ids are ignored.
        	if (!MpUtils.getBooleanIfSet(result, "success") &&  ordersMap.containsKey(MpUtils.getStringIfSet(result, "order_id"))) {
        		Order_head order_head = ordersMap.get(MpUtils.getStringIfSet(result, "order_id")).getOrder_head();
        		order_head.setStatus_message("error during set order cancellation (" + result.toString() + ")");
        	}
        }
        
        return ret;
	}
	
	public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
        
        JSONObject payload = new JSONObject();
        payload.put("site_id", apiSiteId);
        
        JSONArray orders = new JSONArray();
        
        HashMap<String, OrderBundle> ordersMap = new HashMap<String, OrderBundle>();
        
        for (OrderBundle orderBundle : ordersBundle.orderBundles) {
        	Order_head order_head = orderBundle.getOrder_head();
        	ordersMap.put(order_head.getCode(), orderBundle);
        	JSONObject order = new JSONObject();
        	order.put("order_id", order_head.getCode());
        	// Refunds follow the same pattern as cancellation: fixed reason id 1, one PUT for the
        	// whole bundle, and failed entries mapped back by order_id. The status message text is
        	// also the same as for cancellation.
        	order.put("order_refund_reason_id", 1);
        	orders.put(order);
        }
        
        payload.put("orders", orders);
              
        JSONObject response = rest("orders/refund", null, payload, "PUT");
        
        JSONArray results = MpUtils.getJSONArray(response, "results");
        for (int i = 0; i < results.length(); i++) {
        	JSONObject result = results.getJSONObject(i);
        	if (!MpUtils.getBooleanIfSet(result, "success") &&  ordersMap.containsKey(MpUtils.getStringIfSet(result, "order_id"))) {
        		Order_head order_head = ordersMap.get(MpUtils.getStringIfSet(result, "order_id")).getOrder_head();
        		order_head.setStatus_message("error during set order cancellation (" + result.toString() + ")");
        	}
        }
        
        return ret;
	}
	
	public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}	
	
	public List<Channel_category> getChannelCategories() {
        List<Channel_category> ret = new ArrayList<>();
        // Commission tiers are loaded first so each category can carry its tier's fee as
        // sale_fee_perc. A category whose tier is not in this map gets no fee set here.
        HashMap <Integer, Double> commissionTiersMap = new HashMap<Integer, Double>();

        JSONObject params = new JSONObject();
        params.put("site_id", apiSiteId);
        JSONObject response = rest("commission-tiers", params);
        JSONArray mpCommissionTiers = MpUtils.getJSONArray(response, "results");

        for (int i = 0; i < mpCommissionTiers.length(); i++) {
            JSONObject mpCommissionTier = mpCommissionTiers.getJSONObject(i);
            commissionTiersMap.put(MpUtils.getIntIfSet(mpCommissionTier,"commission_tier_id"), MpUtils.getDoubleIfSet(mpCommissionTier, "fee"));
        }
               
		HashMap<String, Channel_category> channelCategoriesMap = new HashMap<String, Channel_category>();
		HashMap<String, Boolean> parentChannelCategoriesMap = new HashMap<String, Boolean>();
		
		// A synthetic root built from MP_1ST_CATEGORY_TREE_ID and NAME goes first in the list.
		// Marketplace categories whose parent is 1 are re-parented onto it below.
		Channel_category root_channel_category = new Channel_category();

        root_channel_category.setChannel(super.credentialBundle.channel.getId());
        root_channel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
        root_channel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
        root_channel_category.setIs_leaf(0);
        root_channel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
        root_channel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
        root_channel_category.setCategory_level(0);
        ret.add(root_channel_category);
        channelCategoriesMap.put(root_channel_category.getCategory_id(), root_channel_category);

        params = new JSONObject();
        params.put("site_id", apiSiteId);
        params.put("limit", "100");
        Integer totalRows = 0;
        do {
        	// The offset is the number of marketplace categories collected so far, which is the
        	// list size minus the synthetic root. Pages hold 100 rows, and the loop ends when that
        	// count reaches total_rows.
        	params.put("offset", ret.size() - 1);
        	
        	response = rest("categories", params);
        	JSONArray mpCategories = MpUtils.getJSONArray(response, "results");
        	
        	for(int i = 0; i < mpCategories.length(); i++) {
        		JSONObject mpCategory = mpCategories.getJSONObject(i);
        		// skip category 1, its children are attached to our root category
            	if(mpCategory.get("category_id").toString().equals("1")) {
            		continue;
            	}
            	
	        	Channel_category channel_category = new Channel_category();
        		channel_category.setCategory_id(mpCategory.get("category_id").toString());
        		channel_category.setName(mpCategory.get("name").toString());
                // The path name is the root name, then the category_tree text when present (the
                // literal text null counts as absent), then the category's own name, joined with
                // catNamePathSep.
                channel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME + catNamePathSep + (mpCategory.get("category_tree").toString().equalsIgnoreCase("null") ? "" : mpCategory.get("category_tree").toString() + catNamePathSep) + mpCategory.get("name").toString());
                channel_category.setParent_id(mpCategory.get("parent_id").toString().equals("1") ? MP_1ST_CATEGORY_TREE_ID : mpCategory.get("parent_id").toString());
                // The level counts separators in the path name. With separator S, the path R S A S
                // B splits into three parts, giving level 2. split treats catNamePathSep as a
                // regular expression.
                channel_category.setCategory_level(channel_category.getPath_name().split(catNamePathSep).length - 1);
                if (commissionTiersMap.containsKey(MpUtils.getIntIfSet(mpCategory,"commission_tier_id"))) {
                	channel_category.setSale_fee_perc(commissionTiersMap.get(MpUtils.getIntIfSet(mpCategory,"commission_tier_id")));
                }
                // The leaf flag starts from can_list_in and is corrected after all pages are read,
                // once every parent id is known.
                channel_category.setIs_leaf(MpUtils.getBooleanIfSet(mpCategory, "can_list_in") ? 1 : 0);

                ret.add(channel_category);
                channelCategoriesMap.put(channel_category.getCategory_id(), channel_category);
                // Every parent id seen is recorded, so the final pass can clear the leaf flag on
                // categories that turn out to have children.
                parentChannelCategoriesMap.put(channel_category.getParent_id(), true);
        	}
        	
            totalRows = MpUtils.getIntIfSet(MpUtils.getObjIfSet(response, "metadata"), "total_rows");            
            
        } while (ret.size() - 1 < totalRows);
        
        // Path ids are built by walking parent links through the map until a parent id is not in
        // it. For example, 30 under 20 under top-level 10 yields the root id, 10, 20 and 30 joined
        // by catIdPathSep.
        for (Channel_category channel_category : ret) {
        	String path_id = channel_category.getCategory_id();
        	
        	Channel_category parent_channel_category = channelCategoriesMap.get(channel_category.getParent_id());        	
        	
        	while (parent_channel_category != null) {
	        	path_id = parent_channel_category.getCategory_id() + catIdPathSep + path_id;
	        	parent_channel_category = channelCategoriesMap.get(parent_channel_category.getParent_id());
        	}
        	channel_category.setPath_id(path_id);
        	
	        // A category is a leaf only if can_list_in was true and no collected category names it
	        // as parent. A listable category that has children becomes a non-leaf.
	        channel_category.setIs_leaf((channel_category.getIs_leaf() == 1 && !parentChannelCategoriesMap.containsKey(channel_category.getCategory_id())) ? 1 : 0);
        }
        
        return ret;
	}
	
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        return new ArrayList<>();
    }
    
    
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
        // A plain download: listings are built without per-product detail lookups.
        return unifiedGetListings(systemBundle, false);
    }
    
    
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        Boolean extended = false;
        try {
            // Extended detail is opt-in through enable_extended_listing in the credential's
            // extra_info JSON. Missing or unparsable extra_info leaves it false.
            JSONObject credentialExtraInfo = new org.json.JSONObject(credentialBundle.getCredential().getExtra_info());
            extended = MpUtils.getBooleanIfSet(credentialExtraInfo, "enable_extended_listing", false);
        } catch (Exception ex) {}
        return unifiedGetListings(systemBundle, extended);
    }
    
    
	@Override
	public HashMap<String, String> getSellerProfileRules (String profileType) throws Exception {
		// Only the shipping profile type is answered, with a map from delivery template id to
		// template name; any other type returns an empty map. Errors are passed to exception with
		// the context label getChannelShippingModes.
		HashMap<String, String> ret = new HashMap<String, String>();
        
		try {

			if (profileType.equalsIgnoreCase("shipping")) {

				JSONObject params = new JSONObject();
				params.put("site_id", apiSiteId);
				// A single request of up to 1000 delivery rows is made. Several rows can share one
				// template, and only the first row for each template id is kept.
				params.put("limit", 1000);
				params.put("offset", 0);

				JSONObject response = rest("sellers/deliveries", params);
				JSONArray results = MpUtils.getJSONArray(response, "results");

				HashMap<Integer, Boolean> shippingTemplatesMap = new HashMap<Integer, Boolean>();
				for (int i = 0; i < results.length(); i++) {
					JSONObject result = results.getJSONObject(i);
					// keep only the first entry of each delivery template
					if (!shippingTemplatesMap.containsKey(MpUtils.getIntIfSet(result, "seller_delivery_template_id"))) {
						ret.put(result.get("seller_delivery_template_id").toString(), result.get("template_name").toString());
						shippingTemplatesMap.put(MpUtils.getIntIfSet(result, "seller_delivery_template_id"), true);
					}
				}
			}
		} catch (Exception ex) {
			exception("MP_SYS_ERROR", "getChannelShippingModes", ex);
		}

		return ret;
	}


	@Override
	public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {

		// Runs only in async mode with a system bundle, and the session data string acts as the
		// state. Empty means no run has started, isThreadRunning means the worker may still
		// produce results, and it is cleared once the worker has finished. simulationMode hands
		// off to the inherited simulation path.
		if(asyncMode && systemBundle != null) {
			if(simulationMode) {
				return setListingsActions_simulation(systemBundle, listingsBundle);
			}

			// On the first call the background worker starts and an empty channel-only bundle
			// returns at once. Partial results are flagged as supported, so the caller polls
			// again.
			if(systemBundle.getAsyncSessionData().isEmpty() ) {
				// first time
				ListingsBundle ret = new ListingsBundle();
				ret.setListingBundles(new ArrayList<>());
				ret.setIs_for_channel_only(true);

				systemBundle.setAsyncSessionData("isThreadRunning");
				systemBundle.setSupportsPartialResults(true);
				startListingAction(listingsBundle);
				return ret;
				
			} else if(setListingActionsExecutor == null || setListingActionsExecutor.isTerminated()) {
				// all executed
				systemBundle.setAsyncSessionData("");
			} 

			// Once the executor is null or terminated, session data is cleared before draining. A
			// terminated worker adds nothing more, so this last drain collects every remaining
			// listing. Each drain hands over whatever has finished so far and forces its status to
			// done.
			try {
				ListingsBundle ret = new ListingsBundle();
				ret.setListingBundles(new ArrayList<>());
				ret.setIs_for_channel_only(true);

				setListingActionsBlockingQueue.drainTo(ret.getListingBundles());
				ret.getListingBundles().forEach(lb -> lb.getListing().setStatus("done"));

				return ret;
			} finally {
				// After the final drain the executor and queue are dropped, so the next first call
				// passes startListingAction's preconditions.
				if(systemBundle.getAsyncSessionData().isEmpty()) {
					setListingActionsExecutor = null;
					setListingActionsBlockingQueue = null;
				}
			}

		} else {
			// Synchronous calls, and calls without a system bundle, are rejected with
			// MP_APP_ERROR.
			throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName()+".setListingsActions", "Synchronous call not supported");
		}

	}
	
	
	/**
	 * These hold the worker and result queue for the current listing-action run, and both are null
	 * between runs. The worker thread fills the queue while polling calls drain it, which
	 * LinkedBlockingQueue supports across threads.
	 */
	private ExecutorService setListingActionsExecutor = null;
	private BlockingQueue<ListingBundle> setListingActionsBlockingQueue = null;
	
	private void startListingAction(ListingsBundle listingsBundle) {

		// A new run cannot start while one is pending; the final polling call of the previous run
		// must have cleared both fields.
		Preconditions.checkState(setListingActionsExecutor == null);
		Preconditions.checkState(setListingActionsBlockingQueue == null);

		// A single-thread pool runs the whole action list as one task, so all deletes finish
		// before any update or insert begins.
		setListingActionsExecutor = Executors.newFixedThreadPool(1);

		try {
			setListingActionsBlockingQueue = new LinkedBlockingQueue<>();

			// Listings are split by action: close and delete go to deleteListing, and every other
			// action goes to updateListing. groupingBy leaves out a key with no members, hence the
			// containsKey checks.
			Map<Boolean, List<ListingBundle>> map = listingsBundle.getListingBundles().stream().collect(
							Collectors.groupingBy( l -> 
							                       l.getListing().getAction().equals("close") ||
									               l.getListing().getAction().equals("delete") 							                        
									));

			setListingActionsExecutor.submit( () -> {
				try {
					if(map.containsKey(true)) {
						deleteListing(map.get(true));
					}

					if(map.containsKey(false)) {
						updateListing(map.get(false));
					}
				} catch (Exception ex) {
					// Any exception escaping deleteListing or updateListing marks every listing
					// not yet done as an error carrying the stack trace and queues it. Polling
					// therefore still gets a result for each listing; listings already marked done
					// are not queued again.
					logger.error("error while running listing actions", ex);
					for(ListingBundle lb : listingsBundle.getListingBundles()) {
						Listing l = lb.getListing();
						if(!"done".equals(l.getStatus())) {
							l.setStatus("done");
							l.setMessage_class("error");
							l.setMessage_code("CORE_DRIVER_02");
							l.setMessage_content(Throwables.getStackTraceAsString(ex));
							setListingActionsBlockingQueue.add(lb);
						}
					}
				}
			});
		} finally {
			// shutdown lets the submitted task run to completion but accepts no new work.
			// isTerminated, which the polling call checks, becomes true only after the task ends.
			if(setListingActionsExecutor != null)
				setListingActionsExecutor.shutdown();	
		}
	}


	private void deleteListing(List<ListingBundle> allListingToDelete) {
		Preconditions.checkState(setListingActionsBlockingQueue != null);
		// Deletes go out in groups of at most 900 SKUs, so 2000 listings make three requests of
		// 900, 900 and 200. Each group is queued after its request whatever the outcome, so
		// results reach the polling calls group by group.
		for(List<ListingBundle> listingToDelete : Lists.partition(allListingToDelete, 900)) {
			// SKU is the key both for the request and for mapping results back. A duplicate SKU
			// within one group makes Collectors.toMap throw IllegalStateException outside the try,
			// which ends the delete step and reaches the worker's catch.
			Map<String, ListingBundle> toDelete = listingToDelete.stream()
					.collect(Collectors.toMap(l -> l.getListing().getSku(), Functions.identity()));
			try {
				deleteListings(toDelete);
			} catch (Exception ex) {
				// The message joins, with caused-by separators, the original message of each
				// BaseException in the cause chain and the top-level localized message for every
				// other link. The full stack trace is appended after it.
				String message = Throwables.getCausalChain(ex)
						.stream()
						.map(e -> {
							if (e instanceof BaseException be) {
								return be.getOriginalMessage();
							} else {
								return ex.getLocalizedMessage();
							}
						})
						.collect(Collectors.joining(" caused by \n "));

				String stackTraceAsString = Throwables.getStackTraceAsString(ex);
				String msg = String.format("%s %n %s", message, stackTraceAsString);                
				for(ListingBundle lb : toDelete.values()) {
					Listing l = lb.getListing();
					l.setStatus("done");
					l.setMessage_class("error");
					l.setMessage_content(msg);
					l.setMessage_code("CORE_DRIVER_02");
				}     
			}

			setListingActionsBlockingQueue.addAll(listingToDelete);
		}
	}
	
	private void deleteListings(Map<String, ListingBundle> toDelete) {
		// Deletes a group by SKU in one DELETE call wrapped in restWith429. The reply then takes
		// one of three shapes: per-SKU results on success, per-SKU results nested in the error
		// object, or a single error for the whole group.
		JSONObject payload = new JSONObject();
		payload.put("site_id", apiSiteId);
        JSONArray skus = new JSONArray();
        for (String sku : toDelete.keySet()) {
        	skus.put(sku);
        }
        payload.put("skus", skus);
        
        JSONObject response = restWith429(() -> rest("listings/by-sku", null, payload, "DELETE"));
        
        // Not-found and suspended SKUs are reported as info; any other error, including an empty
        // one, is an error. An empty error text is replaced by the raw result JSON.
        BiConsumer<Listing, JSONObject> errorManager = (Listing listing, JSONObject result) -> {
        	String error = MpUtils.getStringIfSet(result, "error");
        	if (error.equalsIgnoreCase("SKU not found")) {
        		listing.setMessage_class("info");
        		listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
        		listing.setMessage_content(!error.isEmpty() ? error : "unknown error: " + result.toString());
        	} else if (error.equalsIgnoreCase("Listing is suspended")) {
        		listing.setMessage_class("info");
        		listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
        		listing.setMessage_content(!error.isEmpty() ? error : "unknown error: " + result.toString());
        	} else {
        		listing.setMessage_class("error");
        		listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
        		listing.setMessage_content(!error.isEmpty() ? error : "unknown error: " + result.toString());
        	}		
        };
        
        if (MpUtils.getBooleanIfSet(response, "success")) { 
        	// Whole call was ok
        	JSONObject results = MpUtils.getObjIfSet(response, "results");
        	for (String sku: toDelete.keySet()) {
        		JSONObject result = MpUtils.getObjIfSet(results, sku);
        		Listing listing = toDelete.get(sku).getListing();
        		listing.setStatus("done");
        		// A per-SKU status of ok leaves the listing done with no message.
        		if (MpUtils.getStringIfSet(result, "status").equalsIgnoreCase("ok")) {
        			continue; // Deleting successfull. Neither action no error to talk about
        		} else {
        			errorManager.accept(listing, result);
        		}            		
        	}
        } else if (response.has("error") 
        		&& MpUtils.getObjIfSet(response, "error").has("responseCode")
        		&& MpUtils.getObjIfSet(MpUtils.getObjIfSet(response, "error"), "responseCode").has("results")) {
        	// Whole call was not ok, but gave some results (Delete). Treat each sku as if its result are failures
        	JSONObject results = MpUtils.getObjIfSet(MpUtils.getObjIfSet(MpUtils.getObjIfSet(response, "error"), "responseCode"), "results");
        	for (String sku: toDelete.keySet()) {
        		JSONObject result = MpUtils.getObjIfSet(results, sku);
        		Listing listing = toDelete.get(sku).getListing();
        		listing.setStatus("done");
        		errorManager.accept(listing, result);
        	}
		} else {
        	// General failure of OnBuy call. Apply generic error
        	String errorCode = (response.has("error") && MpUtils.getObjIfSet(response, "error").has("errorCode")) ? 
        			MpUtils.getObjIfSet(response, "error").get("errorCode").toString() : 
        				MP_LISTING_ERROR_POST_SEND;
        	// When the error object lacks errorCode or message, the code falls back to
        	// MP_LISTING_ERROR_POST_SEND and the message to the error object's own text.
        	String errorMsg = (response.has("error") && MpUtils.getObjIfSet(response, "error").has("message")) ?
        			MpUtils.getObjIfSet(response, "error").get("message").toString() :
        				MpUtils.getObjIfSet(response, "error").toString();
        	for (String sku: toDelete.keySet()) {
        		Listing listing = toDelete.get(sku).getListing();
        		listing.setMessage_class("error");
        		listing.setStatus("done");
        		listing.setMessage_code(errorCode);
        		listing.setMessage_content(errorMsg);
        	}
        }
	}
	
	/**
	 * Runs the supplier up to 10 times, sleeping 10 seconds before each retry, but only while it
	 * fails with a MarketplaceException whose message contains " 429 ". Any other
	 * MarketplaceException is thrown at once, and other exceptions pass straight through. After
	 * ten 429 replies the last one is rethrown, adding at most 90 seconds of sleep. The supplier
	 * is called again in full, so it must be safe to repeat.
	 */
	private <T> T restWith429(Supplier<T> supplier) {
		
		MarketplaceException lastException = null;
		
		for(int i=0; i <10; i++) {
			if(lastException != null) {
				try {
					Thread.sleep(10_000);
				} catch (InterruptedException e) {
					// An interruption ends the retries with an unchecked exception that wraps it.
					throw new RuntimeException("Interrupted while waiting for restWith429", e);
				}
			}
			
			try {
				return supplier.get();
			} catch (MarketplaceException me) {
				if(!me.getOriginalMessage().contains(" 429 ")) {
					customDriverLogException(me);
					throw me;
				}
				customDriverLog("we got a 429 at {}\n{}", i, me.getOriginalMessage());
				lastException = me;
			}
		}
		
		if(lastException != null) {
			throw lastException;
		} else {
			throw new RuntimeException("Error while calling rest with 429 support");
		}
	}

	private void customDriverLogException(MarketplaceException me) {
	}

	private void customDriverLog(String msg, Object ... args) {
	}

	private void updateListing(List<ListingBundle> allListingToUpdate) {
		Preconditions.checkState(setListingActionsBlockingQueue != null);
		
		// get opc to search if not already searched
		
		customDriverLog("updateListing for {}", allListingToUpdate.size());
		// OPCs are looked up by EAN only for listings whose driver data has neither an opc nor an
		// earlier failed-lookup mark.
		setOpcToAllListingToUpdateWithoutOne(allListingToUpdate);
		customDriverLog("after opc setted");
		// now retrieve only with valid opc
		List<ListingBundle> allListingToUpdateWithValidOpc = new ArrayList<>();
		// Every listing still without an OPC ends here as fatal: a blank or 0 EAN, an earlier
		// failed lookup, or a lookup that failed just now. Only the fresh failure stamps
		// error_request_opc with the current time, so the next run reports it without querying
		// again. A bad EAN clears that stamp.
		for(ListingBundle lb : allListingToUpdate) {
			Listing listing = lb.getListing();
			if(listing.getDriver_data().get("opc") != null) {
				allListingToUpdateWithValidOpc.add(lb);
			} else if(lb.getProduct().getEan().equals("") || lb.getProduct().getEan().equals("0")) {
				// send immediately with error
				listing.setMessage_class("fatal");
				listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
				listing.setMessage_content("Unable to search OPC with invalid product ean");
				listing.setStatus("done");
				listing.getDriver_data().remove("error_request_opc");
				setListingActionsBlockingQueue.add(lb);
			} else if(listing.getDriver_data().get("error_request_opc") != null) {
				// already searched without success
				listing.setMessage_class("fatal");
				listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
				listing.setMessage_content("product OPC already requested without success");
				listing.setStatus("done");
				setListingActionsBlockingQueue.add(lb);
			} else { // opc not found
				listing.setMessage_class("fatal");
				listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
				listing.setMessage_content("product OPC not found");
				listing.setStatus("done");
				listing.getDriver_data().put("error_request_opc", LocalDateTime.now().toString());
				setListingActionsBlockingQueue.add(lb);
			}
		}
		
		customDriverLog("after some check we will send {}", allListingToUpdateWithValidOpc.size());

		// The update batch size comes from num_offers_for_each_post in extra_info, defaulting to
		// 20 and clamped to 5..2000. For example, 1 becomes 5 and 5000 becomes 2000, while
		// unreadable extra_info is logged and keeps 20.
		int numberOfOffersForEachPost = 20;
		try {
			JsonNode extra_info = new ObjectMapper().readTree(getCredentialBundle().getCredential().getExtra_info());
			numberOfOffersForEachPost = extra_info.path("num_offers_for_each_post").asInt(numberOfOffersForEachPost);
		} catch (Exception e) {
			logger.error("error while reading credential {} extra_info"
					, getCredentialBundle().getCredential().getId(),
					e);
		}
		numberOfOffersForEachPost = Math.min(2_000, numberOfOffersForEachPost);
		numberOfOffersForEachPost = Math.max(5, numberOfOffersForEachPost);
		customDriverLog("numberOfOffersForEachPost: {}", numberOfOffersForEachPost);
		
		// Listings with an OPC are grouped by action, and the update and insert groups are sent
		// below.
		Map<String, List<ListingBundle>> mapByAction = allListingToUpdateWithValidOpc.stream()
			    .collect(Collectors.groupingBy(l -> l.getListing().getAction()));
		
		if(mapByAction.containsKey("update")) {
			List<ListingBundle> toSend = mapByAction.get("update");
			
			customDriverLog("now we will send {} listing to be update at rate of {}", 
					toSend.size(), numberOfOffersForEachPost);
			int i = 0;
			// Each update batch is queued right after it is sent, so polling calls see progress
			// batch by batch.
			for(List<ListingBundle> listingToUpdate : Lists.partition(toSend, numberOfOffersForEachPost)) {
				customDriverLog("We now send the update batch {} with {} listings", i++, listingToUpdate.size());
				updateListingWithExceptionManagement(listingToUpdate);
				setListingActionsBlockingQueue.addAll(listingToUpdate);
			}
		}
		
		if(mapByAction.containsKey("insert")) {
			List<ListingBundle> toSend = mapByAction.get("insert");
			customDriverLog("insertToSend size before recover504: {}", toSend.size());
			
			// Inserts that earlier failed with a 502 or 504 carry gateway_error. For them,
			// existing offers with the same OPC are searched first, so a matching SKU is linked
			// instead of inserted again.
			List<ListingBundle> insertToRecoverCause504 = toSend.stream()
					.filter(l -> l.getListing().getDriver_data().path("gateway_error").asBoolean())
					.collect(Collectors.toList());
			customDriverLog("insertToRecoverCause504 size before recover504: " + toSend.size());
			
			for(ListingBundle toRecover : insertToRecoverCause504) {
				Listing listing = toRecover.getListing();
				String opc = listing.getDriver_data().path("opc").asText("");
				if(Strings.isNullOrEmpty(opc)) {
					customDriverLog(" unable to find opc per sku {} before recoverInsertCause504....", listing.getSku());
					continue;
				}
				
				customDriverLog(" try to recover insert for sku {} and opc {}", listing.getSku(), opc);
				recoverInsertCause504(listing, opc);
			}
			
			// Recovery marks linked or conflicting listings as done; only those still not done are
			// sent as inserts.
			toSend = toSend.stream()
					.filter(l -> !l.getListing().getStatus().equals("done"))
					.collect(Collectors.toList());
			customDriverLog("insertToSend size after recover504: {}", toSend.size());
			
			// Insert batches use the 5..100 limit from getNumberOfGetToLinkAlreadExisting (default
			// 10) instead of the update batch size.
			numberOfOffersForEachPost = getNumberOfGetToLinkAlreadExisting();
			customDriverLog("now we will send {} listing to be inserted at rate of {}", 
					toSend.size(), numberOfOffersForEachPost);
			int i = 0;
			for(List<ListingBundle> listingToUpdate : Lists.partition(toSend, numberOfOffersForEachPost)) {
				customDriverLog("We now send the insert batch {} with {} listings", i++, listingToUpdate.size());
				updateListingWithExceptionManagement(listingToUpdate);
				setListingActionsBlockingQueue.addAll(listingToUpdate);
			}
		}
	}
	
	/**
	 * Looks up the marketplace offers for an OPC. If one has this listing's SKU, it adopts that
	 * offer's listing id (falling back to the SKU) and sets next_action to update. If offers exist
	 * only under other SKUs, the listing becomes fatal and names those SKUs; if there are no
	 * offers at all, it returns the listing untouched. A 429 during the lookup is swallowed, which
	 * also leaves the listing untouched; any other MarketplaceException propagates.
	 */
	private void recoverInsertCause504(Listing listing, String opc) {
		customDriverLog(" we try to locate alrady existing listing by opc {}", opc);
		try {

			JSONArray mpListingsResponse = getListingByOpc(opc);
			JSONObject mpListingsResultFound = null;
			if(mpListingsResponse.length() == 0) {
				customDriverLog(" we have not fund onbuy listing for opc {} for sku {}", opc, listing.getSku());
				return;
			}

			customDriverLog(" we fund {} listings on OnBuy", mpListingsResponse.length());
			for(int j = 0; j < mpListingsResponse.length(); j++) {
				JSONObject mpListingsResult = mpListingsResponse.getJSONObject(j);
				if(listing.getSku().equals(mpListingsResult.optString("sku", ""))) {
					mpListingsResultFound = mpListingsResult;
					break;
				}
			}

			if(mpListingsResultFound != null ) {
				listing.setListing_id(MpUtils.getStringIfSet(mpListingsResultFound, "product_listing_id", listing.getSku()));
				listing.setNext_action("update");
				listing.setStatus("done");
				customDriverLog(" we have found offer with id {}", listing.getListing_id());
				return;
			}

			customDriverLog(" we haven't found offer for opc {} and sku {}", opc, listing.getSku());

			// set back the action to insert
			if(listing.getAction().equals("update")) {
				// An update-action listing with no offer under its SKU is reset to an inactive
				// insert with no listing id.
				customDriverLog(" the listing has action update so we change it to not active");
				listing.setAction("insert");
				listing.setStatus("done");
				listing.setActive(0);
				listing.setListing_id("");
			}

			List<String> skusFoundForThisOpc = new ArrayList<>();
			// get all skus for this opc
			for(int j = 0; j < mpListingsResponse.length(); j++) {
				JSONObject mpListingsResult = mpListingsResponse.getJSONObject(j);
				String sku = mpListingsResult.optString("sku", "");
				if(!Strings.isNullOrEmpty(sku)) {
					skusFoundForThisOpc.add(sku);
				}
			}

			listing.setMessage_class("fatal");
			listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
			listing.setMessage_content("A listing for this product / condition already exists. Search for skus: "
					+ skusFoundForThisOpc.stream().collect(Collectors.joining(", ")));
			listing.setStatus("done");

		} catch (MarketplaceException me) {
			if(!me.getOriginalMessage().contains(" 429 ")) {
				throw me;
			} else {
				customDriverLog(" on recoverInsertCause504 we get a 429.... for opc {}", opc);
			}
		}
	}

	/**
	 * Sends one batch through _updateListings. If that throws, every listing in the batch is
	 * marked done with the cause chain and stack trace. A message containing 502, 504 or 429 turns
	 * into a warning whose next_action repeats the current action, so the listing is resent; any
	 * other failure is a plain error.
	 */
	private void updateListingWithExceptionManagement(List<ListingBundle> listingToUpdate) {
		Map<String, ListingBundle> toUpdate = listingToUpdate.stream()
				.collect(Collectors.toMap(l -> l.getListing().getSku(), Functions.identity()));
		try {
			_updateListings(toUpdate);
			customDriverLog("Batch ended \n\n");
		} catch (Exception ex) {
			customDriverLog("Exception...");
			String message = Throwables.getCausalChain(ex)
					.stream()
					.map(e -> {
						if (e instanceof BaseException be) {
							return be.getOriginalMessage();
						} else {
							return ex.getLocalizedMessage();
						}
					})
					.collect(Collectors.joining(" caused by \n "));

			String stackTraceAsString = Throwables.getStackTraceAsString(ex);
			String msg = String.format("%s %n %s", message, stackTraceAsString);                
			
			boolean gatewayProblem = message.contains(" 502 ") || message.contains(" 504 ");
			boolean tooManyRequestProblem = message.contains(" 429 ");
			boolean retryListing = gatewayProblem || tooManyRequestProblem;			
			
			customDriverLog("retry listing is {}", retryListing);
			for(ListingBundle lb : toUpdate.values()) {
				Listing l = lb.getListing();
				l.setStatus("done");
				l.setMessage_class(retryListing ? "warning" : "error");
				l.setMessage_content(retryListing ? "This offer will be resent soon\n\n" + msg : msg);
				l.setMessage_code("CORE_DRIVER_02");
				
				// Only inserts hit by a gateway error get gateway_error. This makes the next
				// updateListing run search existing offers by OPC before inserting again.
				if(gatewayProblem && l.getAction().equals("insert")) {
					l.getDriver_data().put("gateway_error", Boolean.TRUE);
				} 
				
				if(retryListing) {
					l.setNext_action(l.getAction());
				}
			}
		}
	}

	private void setOpcToAllListingToUpdateWithoutOne(List<ListingBundle> allListingToUpdate) {
		// Listings still needing an OPC are grouped by EAN, so one query covers every listing
		// sharing a code. Blank and 0 EANs are then dropped because they cannot be searched.
		Map<String, List<ListingBundle>> eansToSearch = allListingToUpdate.stream()
			.filter(l -> {
					Listing listing = l.getListing();
					if(listing.getDriver_data().get("opc") != null) {
						return false;
					}

					if(listing.getDriver_data().get("error_request_opc") != null) {
						return false;
					}

					return true;
					}
					)
			.collect(Collectors.groupingBy(l -> l.getProduct().getEan()));

		eansToSearch.remove("");
		eansToSearch.remove("0");

		// The number of EANs per request comes from num_opc_for_each_get in extra_info, defaulting
		// to 100 and clamped to 20..100. For example, 250 EANs at 100 per request make three
		// requests.
		int numberOfOpeForEachGet = 100;
		try {
			JsonNode extra_info = new ObjectMapper().readTree(getCredentialBundle().getCredential().getExtra_info());
			numberOfOpeForEachGet = extra_info.path("num_opc_for_each_get").asInt(numberOfOpeForEachGet);
		} catch (Exception e) {
			logger.error("error while reading credential {} extra_info"
					, getCredentialBundle().getCredential().getId(),
					e);
		}
		numberOfOpeForEachGet = Math.min(100, numberOfOpeForEachGet);
		numberOfOpeForEachGet = Math.max(20, numberOfOpeForEachGet);

		for(List<String> eanToSearchSubList : Lists.partition(new ArrayList<>(eansToSearch.keySet()), numberOfOpeForEachGet)) {
			JSONObject params = new JSONObject();
			params.put("site_id", apiSiteId);
			params.put("filter[query]", Joiner.on(",").join(eanToSearchSubList));
			params.put("filter[field]", "product_code");
			// The limit equals the batch size and the offset stays 0, so each request reads one
			// page of products.
			params.put("limit", ""+numberOfOpeForEachGet);
			params.put("offset", "0");

			JSONObject response = restWith429(() -> rest("products", params)); 
			JSONArray results = MpUtils.getJSONArray(response, "results");

			for(int i = 0; i < results.length(); i++) {
				JSONObject mpProduct = results.getJSONObject(i);
				// A product's first product code is matched back to the EAN group, and every
				// listing in that group receives the product's OPC.
				String ean = mpProduct.getJSONArray("product_codes").optString(0);    
				String opc = mpProduct.optString("opc");
				if(!Strings.isNullOrEmpty(ean) && !Strings.isNullOrEmpty(opc)) {
					List<ListingBundle> listings = eansToSearch.get(ean);
					if(listings != null) {
						for(ListingBundle lb : listings ) {
							lb.getListing().getDriver_data().put("opc", opc);
						}
					}
				}
			}
		}
	}

	/**
	 * Posts one batch of offers keyed by SKU, then maps each per-SKU result back. Success stores
	 * the listing id, and errors become messages. An already-exists error may be linked to the
	 * existing offer through recoverInsertCause504, with numOfGet capping those lookups per batch.
	 */
	private void _updateListings(Map<String, ListingBundle> toUpdate) {
		int numOfGet = 0;
		int numberOfGetToLinkAlreadyExisting = getNumberOfGetToLinkAlreadExisting();
		
		JSONObject payload = new JSONObject();
		payload.put("site_id", apiSiteId);

		// build the mpListings node
		JSONArray mpListings = new JSONArray();
		for(String sku : toUpdate.keySet()) {

			Listing listing = toUpdate.get(sku).getListing();
			Product product = toUpdate.get(sku).getProduct();
			ShippingSetting shippingSetting = toUpdate.get(sku).getShippingSetting();

			// driver_data is copied into an org.json object to read the OPC stored earlier, either
			// by the EAN lookup or from a downloaded listing.
			JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());

			JSONObject mpListing = new JSONObject();
			String opc = MpUtils.getStringIfSet(driver_data, "opc"); // get the opc
			mpListing.put("opc", opc);
			mpListing.put("sku", sku);
			mpListing.put("price", listing.getPrice());
			mpListing.put("stock", listing.getQuantity());
			mpListing.put("delivery_weight", product.getWeight());
			mpListing.put("handling_time", listing.getDelivery_days());

			if(shippingSetting != null && shippingSetting.getMarketplace_rule()!= null && !shippingSetting.getMarketplace_rule().isEmpty())
				mpListing.put("delivery_template_id", shippingSetting.getMarketplace_rule());

			ListingToBePublished ll = new ListingToBePublished(listing, product);
			// These are the codes the lambda passed to getMarketplaceCondition translates into
			// marketplace condition names. Any code not listed is sent as new; for example,
			// used_fairly_good goes out as average and refurbished_manufacturer as refurbished.
			Map<String, String> conditionCodeMap = new HashMap<>();
			conditionCodeMap.put("used", "good");
			conditionCodeMap.put("refurbished_seller", "refurbished");
			conditionCodeMap.put("refurbished_manufacturer", "refurbished");
			conditionCodeMap.put("like_new", "excellent");
			conditionCodeMap.put("used_very_good", "verygood");
			conditionCodeMap.put("used_good", "good");
			conditionCodeMap.put("used_fairly_good", "average");
			mpListing.put("condition", ll.getMarketplaceCondition(productConditionCode -> conditionCodeMap.getOrDefault(productConditionCode, "new"))); // set the condition

			saveListingPayloadRequest(listing, mpListing);
			mpListings.put(mpListing);        	   

		}
		payload.put("listings", mpListings);
		// Sent as a POST, the default when a payload is present, and wrapped in restWith429 so 429
		// replies are retried before the batch fails.
		JSONObject response = restWith429(() -> rest("listings", null, payload));

		if (MpUtils.getBooleanIfSet(response, "success")) {
			JSONArray results = MpUtils.getJSONArray(response, "results");
			int l = results.length();
			for (int i = 0; i < l; i++) {
				JSONObject result = results.getJSONObject(i);
				// Results are matched back to listings by the SKU each result carries.
				Listing listing = toUpdate.get(result.get("sku").toString()).getListing();
				listing.setStatus("done");
				saveListingPayloadResponse(listing, result);
				String opc = "";
				// An OPC returned in the result is written into driver data only when none is
				// stored yet. Parse failures here are ignored and do not stop result handling.
				try {
					JSONObject driver_data = new JSONObject(listing.getDriver_data().toString());
					opc = MpUtils.getStringIfSet(result, "opc");
					if (!driver_data.has("opc") && !StringUtils.isBlank(opc)) {
						driver_data.put("opc", opc);
						listing.setDriver_data(driver_data.toString());
					}
				} catch (Exception e) {
				}

				if (MpUtils.getBooleanIfSet(result, "success")) {
					listing.setListing_id(MpUtils.getStringIfSet(result, "product_listing_id", listing.getSku()));
				} else {
					String error_message = MpUtils.getStringIfSet(result, "message");

					customDriverLog(" for listing {} we get error: {}", listing.getId(), error_message);
					
					// Already-exists errors that come with an OPC try to link the existing offer.
					// The counter is post-incremented, so with a limit of 10 the first ten such
					// listings in a batch are looked up. From the eleventh on, listings get a
					// warning and a next_action equal to their action, so they are resent later.
					if(error_message.equals("A listing for this product / condition already exists") &&
							!StringUtils.isBlank(opc)) { // we have an opc from that listing
						customDriverLog(" numOfGet is {}", numOfGet);
						
						if(numOfGet++ >= numberOfGetToLinkAlreadyExisting || 
								!error_message.equals("A listing for this product / condition already exists") ||
								StringUtils.isBlank(opc)) {
							listing.setMessage_class("warning");
							listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);

							String msg = !error_message.isEmpty() ? error_message
									: "unknown error: " + result.toString(4);
							listing.setMessage_content("This offer will be resent soon\n\n" + msg);
							listing.setNext_action(listing.getAction());
							continue;
						}
						
						customDriverLog(" we try to locate alrady existing listing by opc {}", opc);
						recoverInsertCause504(listing, opc);

					} else if(error_message.equals("Listings for this product have been restricted to the owner of the brand")){

						customDriverLog(" for listing {} the product is restricted to owner of the brand. So we set message_class to fatal and force it as insert", 
								listing.getId());

						// Brand-restricted products are forced back to an inactive insert without
						// a listing id and marked fatal.
						listing.setAction("insert");
						listing.setActive(0);
						listing.setListing_id("");
						listing.setMessage_class("fatal");
						listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
						listing.setMessage_content(!error_message.isEmpty() ? error_message
								: "unknown error: " + result.toString(4));
						continue;
					}

					// Other errors land here. So does the already-exists branch after its recovery
					// call, so those listings also end with class error and the marketplace
					// message.
					customDriverLog(" for listing {} the error msg will be set on message_content", listing.getId());
					listing.setMessage_class("error");
					listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
					listing.setMessage_content(!error_message.isEmpty() ? error_message
							: "unknown error: " + result.toString(4));

				}
			}

			// Listings missing from the results are still not done and are closed here with an
			// error, so every SKU in the batch leaves with an outcome.
			for(String sku : toUpdate.keySet()) {
				Listing listing = toUpdate.get(sku).getListing();
				if(!listing.getStatus().equals("done")) {
					listing.setStatus("done");
					listing.setMessage_class("error");
					listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
					listing.setMessage_content("no result returned from marketplace");
				}
			}

		} else {
			// A failed call without per-SKU results marks the whole batch with one error code and
			// message, using the same fallbacks as deleteListings.
			String errorCode = (response.has("error") && MpUtils.getObjIfSet(response, "error").has("errorCode")) ? 
					MpUtils.getObjIfSet(response, "error").get("errorCode").toString() : 
						MP_LISTING_ERROR_POST_SEND;
					String errorMsg = (response.has("error") && MpUtils.getObjIfSet(response, "error").has("message")) ?
							MpUtils.getObjIfSet(response, "error").get("message").toString() :
								MpUtils.getObjIfSet(response, "error").toString();

							for (String sku: toUpdate.keySet()) {        		
								Listing listing = toUpdate.get(sku).getListing();
								listing.setMessage_class("error");
								listing.setStatus("done");
								listing.setMessage_code(errorCode);
								listing.setMessage_content(errorMsg);
							}
		}
	}

	/**
	 * Reads num_get_to_link_alreay_existing from extra_info (default 10) and clamps it to 5..100;
	 * for example, 0 gives 5 and 500 gives 100. The value serves both as the insert batch size and
	 * as the per-batch cap on existing-offer lookups.
	 */
	private int getNumberOfGetToLinkAlreadExisting() {
		int numberOfGetToLinkAlreadyExisting = 10;
		try {
			JsonNode extra_info = new ObjectMapper().readTree(getCredentialBundle().getCredential().getExtra_info());
			numberOfGetToLinkAlreadyExisting = extra_info.path("num_get_to_link_alreay_existing").asInt(numberOfGetToLinkAlreadyExisting);
		} catch (Exception e) {
			logger.error("error while reading credential {} extra_info"
					, getCredentialBundle().getCredential().getId(),
					e);
		}
		numberOfGetToLinkAlreadyExisting = Math.min(100, numberOfGetToLinkAlreadyExisting);
		numberOfGetToLinkAlreadyExisting = Math.max(5, numberOfGetToLinkAlreadyExisting);
		return numberOfGetToLinkAlreadyExisting;
	}
	
	// CONTROLLER API
    /*
    *   call the ONBUY api
    */
    protected JSONObject rest() {
        return rest(null, null, null, "");
    }
    
    
    /**
     * These overloads pass an empty method, which the full rest method turns into POST when a
     * payload is given and GET otherwise.
     */
    protected JSONObject rest(String endpoint) {
        return rest(endpoint, null, null, "");
    }
    
    
    protected JSONObject rest(String endpoint, JSONObject params) {
        return rest(endpoint, params, null, "");
    }
    
    
    protected JSONObject rest(String endpoint, JSONObject params, JSONObject payload) {
        return rest(endpoint, params, payload, "");
    }
    
    /**
     * Performs one HTTP call. It refreshes the token if needed, appends params as a URL-encoded
     * query string, sends any payload as JSON, and parses a 200 reply into a JSON object. Any
     * other status raises a MarketplaceException carrying the HTTP error text, the params and at
     * most 2000 characters of the payload. Connection and I/O failures surface as unchecked
     * exceptions.
     */
    private JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method) {
        // manage authentication tokens
        // check if exists
        // check if outdated

        // controlla se sta richiedendo l'autenticazione
        //controlla se ha un token valido salvato
        if (tokenDate != null) {            
            //calcola la data
            long diff = new Date().getTime() - tokenDate.getTime();
            //converti la data differenza in minuti
            long tokenTime = diff / (60 * 1000);
            // controlla la data sia inferiore ai 14 minuti
            if (tokenTime > 14) {
                // non passa se la data è maggiore di 14 minuti
                credentialBundle.getCredential().setToken("");
                // Age is counted in whole minutes, so a token is dropped only once 15 full minutes
                // have passed; 14 minutes 59 seconds still counts as 14 and the token is kept.
                tokenDate = null;
            }
        }

        // non passa se sta richiedendo l'autenticazione
        //non passa se ha un token valido
        if (credentialBundle.getCredential().getToken().isEmpty() &&
            !endpoint.equals("auth/request-token")) {
            // the endpoint check keeps the token request from recursing endlessly
            // query the backend for the token
            JSONObject authPayload = new JSONObject();
            // The token request goes through this same method as a POST, with the key and secret
            // in the JSON body; the reply's access_token becomes the stored token.
            authPayload.put("consumer_key", credentialBundle.getCredential().getApi_key());
            authPayload.put("secret_key", credentialBundle.getCredential().getPassword());

            JSONObject response = rest("auth/request-token", null, authPayload);
            //save token
            credentialBundle.getCredential().setToken(MpUtils.getStringIfSet(response, "access_token"));
            // tokenDate is taken after the reply arrives, so the token's age is counted from when
            // it was received.
            tokenDate = new Date();
  
        } 

        //prepara il link
        String sUrl = apiServer + endpoint;

        // get request has parameters
        String qoe = "?";
        if (params != null) {

            for (int i = 0; i < params.length(); i++) {
                String paramName = params.names().getString(i);
                //codifica ogni parametro
                try {
                    // Parameters are appended in the JSON object's key order, the first after ?
                    // and the rest after &. Each value is encoded from its toString form, so
                    // offset 20 becomes offset=20.
                    sUrl += qoe + paramName + "=" + URLEncoder.encode(params.get(paramName).toString(), "UTF-8");
                    qoe = "&";
                } catch (UnsupportedEncodingException uee) {
                    throw new RuntimeException("error while encoding params: " + params.get(paramName).toString(), uee);
                }
            }
        }

        URL url;
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException("bad url " + sUrl, e);
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw new RuntimeException("Exception while connecting to " + sUrl, e);
        }

        //impostazioni comunicazione
        conn.setConnectTimeout(connectionTimeout * 10);
        conn.setReadTimeout(communicationTimeout);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(false);

        // The token goes into the Authorization header as is, with no scheme prefix. During the
        // token request the token is still empty, so that request carries no header.
        if (!credentialBundle.getCredential().getToken().isEmpty()) {
            conn.setRequestProperty("Authorization", credentialBundle.getCredential().getToken());
        }

        //controlla se deve comunicare dei dati
        if (payload != null) {
            byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;

            // solitamente se c'è un payload il metodo e POST ma c'è anche PUT
            try {
                String _method = method.isEmpty() ? "POST" : method;
                conn.setRequestMethod(_method);
            } catch (ProtocolException e) {
                throw new RuntimeException("error setting request method to " + (method.isEmpty() ? "POST" : method), e);
            }

            //aggiungo ai dati i dati del payload
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setRequestProperty("Content-Type", "application/json");

            if (payload.length() > 0) {
                try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                    wr.write(postData);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        } else {
            try {  
                String _method = method.isEmpty() ? "GET" : method;
                conn.setRequestMethod(_method);
            } catch (ProtocolException e) {
                throw new RuntimeException("error setting request method to " + (method.isEmpty() ? "GET" : method), e);
            }
        }
        
        //effettua la comunicazione
        try {
            
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                // the token request payload carries the credentials and is never logged
                String payloadToLog = payload == null ? "null"
                        : "auth/request-token".equals(endpoint) ? "***" : payload.toString(2);
                // The payload text is capped at 2000 characters, while params are included in
                // full.
                payloadToLog = payloadToLog.substring(0, Math.min(2000, payloadToLog.length()));
                String myTrace = "\n\n" + (params == null ? "null" : params.toString(4)) + "\n" + payloadToLog + "\n";
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".rest", MpUtils.getHttpErrorMessage(conn) + myTrace);
            }
            String sInput = MpUtils.getHttpResponseMessage(conn);
            return new JSONObject(sInput);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }
    
	// CONTROLLER TRANSFORMERS
    private OrderBundle getOrderBundle(JSONObject mpOrder, Map<String, JSONObject> mapOpcToProductInfos) {
        // Maps one marketplace order onto an order head and its rows. The order and payment dates
        // both come from the single date field.
        OrderBundle orderBundle = new OrderBundle();
        Order_head order_head = orderBundle.order_head = new Order_head();

        order_head.setDate_order(MpUtils.getDateIfSet(mpOrder, "date"));
        order_head.setDate_payment(MpUtils.getDateIfSet(mpOrder, "date"));
        order_head.setCode_number(MpUtils.getLongIfSet(mpOrder, "onbuy_internal_reference"));
        
        JSONObject shipping = MpUtils.getObjIfSet(mpOrder, "delivery_address");
        order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(shipping, "line_1"));
        order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping, "line_2"));
        order_head.setBuyer_country_dd(MpUtils.getStringIfSet(shipping, "country_code"));
        order_head.setBuyer_city_dd(MpUtils.getStringIfSet(shipping, "town"));
        order_head.setBuyer_name_dd(MpUtils.getStringIfSet(shipping, "name"));
        order_head.setBuyer_province_dd(MpUtils.getStringIfSet(shipping, "county"));
        order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(shipping, "postcode"));
        if (!MpUtils.getStringIfSet(shipping, "line_3").isEmpty()) {
        	if (!MpUtils.getStringIfSet(shipping, "line_2").isEmpty()) {
        		order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping, "line_2") + " - " + MpUtils.getStringIfSet(shipping, "line_3"));
        	} else {
        		order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(shipping, "line_3"));
        	}
        }
        order_head.setShipping_price(MpUtils.getDoubleIfSet(mpOrder, "price_delivery"));
        
        
        JSONObject billing = MpUtils.getObjIfSet(mpOrder, "billing_address");
        order_head.setBuyer_address1(MpUtils.getStringIfSet(billing, "line_1"));
        order_head.setBuyer_address2(MpUtils.getStringIfSet(billing, "line_2"));
        order_head.setBuyer_country(MpUtils.getStringIfSet(billing, "country_code"));
        order_head.setBuyer_city(MpUtils.getStringIfSet(billing, "town"));
        order_head.setBuyer_name(MpUtils.getStringIfSet(billing, "name"));
        order_head.setBuyer_province(MpUtils.getStringIfSet(billing, "county"));
        order_head.setBuyer_zip(MpUtils.getStringIfSet(billing, "postcode"));
        if (!MpUtils.getStringIfSet(billing, "line_3").isEmpty()) {
        	if (!MpUtils.getStringIfSet(billing, "line_2").isEmpty()) {
        		order_head.setBuyer_address2(MpUtils.getStringIfSet(billing, "line_2") + " - " + MpUtils.getStringIfSet(billing, "line_3"));
        	} else {
        		order_head.setBuyer_address2(MpUtils.getStringIfSet(billing, "line_3"));
        	}
        }
   
        JSONObject buyer = MpUtils.getObjIfSet(mpOrder, "buyer");
        order_head.setBuyer_email(MpUtils.getStringIfSet(buyer, "email"));
        order_head.setBuyer_phone(MpUtils.getStringIfSet(buyer, "phone"));
        
        order_head.setCurrency(MpUtils.getStringIfSet(mpOrder, "currency_code"));
        order_head.setPaypal_transaction_id(MpUtils.getStringIfSet(mpOrder, "paypal_capture_id"));
        order_head.setPrice_discount_markup(MpUtils.getDoubleIfSet(mpOrder,"price_discount"));
        order_head.setDate_shipping(MpUtils.getDateIfSet(mpOrder, "shipped_at"));
        order_head.setMarketplace_fee(MpUtils.getDoubleIfSet(mpOrder,"sales_fee_inc_VAT"));
        order_head.setCode(MpUtils.getStringIfSet(mpOrder, "order_id"));
        order_head.setShipping_code(MpUtils.getStringIfSet(mpOrder, "delivery_service"));
        order_head.setPrice(MpUtils.getDoubleIfSet(mpOrder, "price_total"));
        
        // set the status
        String status = MpUtils.getStringIfSet(mpOrder, "status").toLowerCase();

        // Status is matched on lowercase text. Anything containing cancelled or refunded, such as
        // partially_refunded, becomes cancelled; exactly complete or dispatched becomes sent;
        // everything else becomes standby.
        if(status.toLowerCase().contains("cancelled") || status.toLowerCase().contains("refunded")) {
            order_head.setStatus("cancelled");
        } else if(status.equals("complete") || status.equals("dispatched")) {
            order_head.setStatus("sent");
        } else {
            order_head.setStatus("standby");
        }
        
        setOrderRows(mpOrder, mapOpcToProductInfos, orderBundle);
        saveOrderHeadPayloadResponse(order_head, mpOrder);
        return orderBundle;
    }
    
    
    private void setOrderRows(JSONObject mpOrder, Map<String, JSONObject> mapOpcToProductInfos, OrderBundle orderBundle) {
        orderBundle.order_rows = new ArrayList<>();

        JSONArray mpOrderRows = MpUtils.getJSONArray(mpOrder, "products");
        for(int i = 0; i < mpOrderRows.length(); i++) {
            JSONObject mpOrderRow = mpOrderRows.getJSONObject(i);

            Order_row order_row = new Order_row();
            order_row.setTransaction_id(MpUtils.getStringIfSet(mpOrderRow, "onbuy_internal_reference"));
            order_row.setQuantity(MpUtils.getIntIfSet(mpOrderRow, "quantity"));
            order_row.setProduct_id(MpUtils.getStringIfSet(mpOrderRow, "opc"));
            order_row.setPrice_total(MpUtils.getDoubleIfSet(mpOrderRow, "total_price"));
            order_row.setTitle(MpUtils.getStringIfSet(mpOrderRow, "name"));
            order_row.setSku(MpUtils.getStringIfSet(mpOrderRow, "sku"));
            order_row.setPrice(MpUtils.getDoubleIfSet(mpOrderRow, "unit_price"));
            // The marketplace condition is kept only as free text in the row note.
            order_row.setNote("condition: " + MpUtils.getStringIfSet(mpOrderRow, "condition"));
            
            // Product details are looked up by the row's OPC. A miss sets a shared warning on the
            // order head and leaves MPN, image and EAN unset; a hit takes the EAN from the first
            // product code.
            JSONObject mpProduct = mapOpcToProductInfos.get(order_row.getProduct_id());
            
            if (mpProduct == null) {
            	orderBundle.order_head.setStatus_message("warning: unable to get product's informations");
            } else {
            	order_row.setMpn(MpUtils.getStringIfSet(mpProduct, "mpn"));
            	order_row.setImage_url(MpUtils.getStringIfSet(mpProduct, "thumbnail_url"));
            	JSONArray product_codes = MpUtils.getJSONArray(mpProduct, "product_codes");
            	if (product_codes.length() > 0) {
            		order_row.setEan(product_codes.get(0).toString());
            	}
            }
            
            orderBundle.order_rows.add(order_row);
        }
    }
    
    
    /**
     * Queries products by OPC in groups of 100 and returns them keyed by OPC. A failing group is
     * skipped without notice, so its OPCs are simply absent and callers treat them as missing. The
     * thread sleeps 6 seconds after every group, including the last: 250 OPCs make three calls
     * with 18 seconds of pauses, and an empty list makes no call.
     */
    private Map<String, JSONObject> getProductInfos(List<String> _opcList) {
    	
    	List<List<String>> lists = Lists.partition(_opcList, 100);
        
    	Map<String, JSONObject> res = new HashMap<>();
    	
        for (List<String> opcList : lists) {
        	JSONObject params = new JSONObject();
            params.put("site_id", apiSiteId);
            params.put("filter[query]", Joiner.on(",").join(opcList));
            params.put("filter[field]", "opc");
            params.put("limit", "100");
            params.put("offset", "0");
            try {
	            JSONObject response = rest("products", params);
	            
	            JSONArray results = MpUtils.getJSONArray(response, "results");
	            for (int i = 0; i < results.length(); i++) {
	                JSONObject jsonObject = results.getJSONObject(i);
	                res.put(jsonObject.optString("opc", ""), jsonObject);
	            }
            } catch (Exception e) {

            }
            
            try {
            	Thread.sleep(1000 * 6); // pause between product requests
            } catch (InterruptedException e) {
            	throw new RuntimeException("Interrupted while waiting during getProductInfos", e);
            }
        }
        
        return res;
    }
    
    
    /**
     * Returns one chunk of listings per call in async mode and all of them in sync mode. The
     * session data holds pageNumber, the highest page started, and totalPageNumber.
     */
    private ListingsBundle unifiedGetListings(SystemBundle systemBundle, Boolean extended) throws Exception {
        ListingsBundle ret = new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);
        
        // threadsData is keyed by thread id. It holds a page number while that thread's page is
        // pending, then the page's listing list or the exception it hit.
        if (asyncMode) {
            if(systemBundle.getAsyncSessionData().isEmpty()) {
                // The first call reads page 1 on the caller's own thread, which also yields the
                // page count, and this call returns those listings.
                int pageNumber = 1;
                Long threadId = Thread.currentThread().getId();
                threadsData.put(threadId, pageNumber);
                
                int totalPageNumber = getExtendedListingsPage(extended); // first page is read in the current thread

                ret.getListingBundles().addAll((List<ListingBundle>) threadsData.get(threadId));
                threadsData.remove(threadId);
                
                JSONObject asyncSessionData = new JSONObject();
                asyncSessionData.put("pageNumber", pageNumber);
                asyncSessionData.put("totalPageNumber", totalPageNumber);
                
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
                systemBundle.setSupportsPartialResults(true);
            } 
            
            JSONObject asyncSessionData = new JSONObject(systemBundle.getAsyncSessionData());
            int pageNumber = asyncSessionData.getInt("pageNumber");
            int totalPageNumber = asyncSessionData.getInt("totalPageNumber");
            
            // At most one helper thread runs, because the loop starts counting at the number of
            // pending entries. With 3 pages, the first call reads page 1 and starts page 2; page 3
            // starts on a later call, after page 2's results have been collected.
            maxThread = 1; // just one thread at a time
            for (int i = threadsData.size(); i < maxThread && pageNumber < totalPageNumber; i ++) {
                // start threads when the previous ended
                pageNumber ++;
                Thread thread = new Thread(getExtendedListingsPageThreadDefine(extended));
                threadsData.put(thread.getId(), pageNumber);
                thread.start();
            }
            
            // check if some threads ended
            List<Long> toRemove = new ArrayList<>();
            for (Long threadId : threadsData.keySet()) {
                if (threadsData.get(threadId) instanceof List) {
                    ret.getListingBundles().addAll((List<ListingBundle>) threadsData.get(threadId));
                    toRemove.add(threadId);
                } else if (threadsData.get(threadId) instanceof Exception) {
                	Exception ex = (Exception) threadsData.get(threadId);
                	if (ex.getMessage().toLowerCase().contains("usagelimit")) {
                		pageNumber --;
                		toRemove.add(threadId);
                	} else {
                		exception("MP_SYS_ERROR", "getExtendedListings", (Exception) threadsData.get(threadId));
                	}
                    
                }
            }
            for (Long threadId : toRemove) {
                threadsData.remove(threadId);
            }
            
            // The download is finished only when no helper entry remains and every page has been
            // started; otherwise the updated pageNumber is saved for the next poll.
            if (threadsData.isEmpty() && pageNumber >= totalPageNumber) {
                // ended
                systemBundle.setAsyncSessionData("");
            } else {
                // not ended yet
                asyncSessionData.put("pageNumber", pageNumber);
                systemBundle.setAsyncSessionData(asyncSessionData.toString());
            }

        } else {
            // synchronous call: loop over the asynchronous routine until done
            systemBundle = new SystemBundle();
            // A synchronous call drives the async path itself on a fresh SystemBundle. It switches
            // asyncMode on and calls getExtendedListings repeatedly until the session data is
            // cleared.
            asyncMode = true;
            
            do {
                ret.getListingBundles().addAll(getExtendedListings(systemBundle).getListingBundles());
            } while(!systemBundle.getAsyncSessionData().isEmpty());
        }
        
        return ret;
    }
    
    
    /**
     * Runs getExtendedListingsPage on a helper thread. A failure is passed to exception, and
     * anything that call throws is dropped, so the poller learns the outcome only from this
     * thread's threadsData entry.
     */
    private Runnable getExtendedListingsPageThreadDefine(Boolean extended) throws Exception {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    getExtendedListingsPage(extended);
                } catch (Exception ex) {
                    try {
                        exception("MP_SYS_ERROR", "getExtendedListings - thread", ex);
                    } catch (Exception ex_) {
                    }
                }
            }
        };
    }
    
    
    /**
     * Reads the page number stored for the current thread in threadsData, so that entry must exist
     * before the call. It fetches that page of up to 1000 listings, converts each one, stores the
     * list under the same thread id for the poller, and returns the total page count.
     */
    private Integer getExtendedListingsPage(Boolean extended) throws Exception {
        Integer ret = 0;
                
        Long threadId = Thread.currentThread().getId();
        Integer pageNr = (Integer) threadsData.get(threadId);

        Integer maxPerPage =  1000;
        List<ListingBundle> listToRet = new ArrayList<>();
        
        try {
        	JSONObject params = new JSONObject();
            params.put("site_id", apiSiteId);
        	params.put("limit", maxPerPage);
            params.put("offset", (pageNr - 1) * maxPerPage);
            
            JSONObject response = rest("listings", params);
            JSONArray mpListings = MpUtils.getJSONArray(response, "results");
            
            int l = mpListings.length();
            
            for (int i = 0; i < l; i ++) {
                try {
                    JSONObject mpListing = mpListings.getJSONObject(i);

                    Map<String, JSONObject> mapOpcToProductInfos;
                    // Extended mode fetches product details one listing at a time through
                    // getProductInfos, which adds a 6-second pause per listing; a full page of
                    // 1000 therefore spends about 100 minutes in pauses.
                    if (extended) {
                        // get extended informations
                    	List<String> _opcList = Arrays.asList(MpUtils.getStringIfSet(mpListing, "product_encoded_id"));
                        mapOpcToProductInfos = getProductInfos(_opcList);
                    } else {
                        mapOpcToProductInfos = new HashMap<>();
                    }
                    
                    listToRet.add(getListingBundle(mpListing, mapOpcToProductInfos, extended));
                } catch (Exception ex) {
                	// On a usage-limit error, extended mode is switched off for the rest of this
                	// page. The failing listing is rebuilt from basic data with a warning, and
                	// later listings on the page are built from basic data too.
                	if (ex.getMessage().toLowerCase().contains("usagelimit")) {
                		extended = false; 
                		Map<String, JSONObject> mapOpcToProductInfos = new HashMap<>();                		
                		ListingBundle lb = getListingBundle(mpListings.getJSONObject(i), mapOpcToProductInfos, extended);                		
                		lb.getListing().setMessage_code("");
                		lb.getListing().setMessage_class("warning");
                		lb.getListing().setMessage_content("usageLimit call exceeded: unable to download extra product data like images, ask OnBuy to increase usage limit calls/hour");
                		listToRet.add(lb);
                	} else {
                		throw ex;
                	}
                }
            }

            Integer totalRows = MpUtils.getIntIfSet(MpUtils.getObjIfSet(response, "metadata"), "total_rows");
            // The page count is total_rows divided by 1000, rounded up: 2500 rows give 2 full
            // pages plus 1 partial, so 3.
            ret = totalRows / maxPerPage + (totalRows % maxPerPage > 0 ? 1 : 0);
            
        } catch (Exception ex) {
            // The exception is stored under the thread id so the poller can see it and decide
            // whether to retry the page.
            threadsData.put(threadId, ex);
            exception("MP_SYS_ERROR", "getExtendedListingsPage", ex);
        }
        
        threadsData.put(threadId, listToRet);
        
        return ret;
    }
    
    
    /**
     * Builds a listing and its product from one marketplace listing. The OPC from
     * product_encoded_id is stored in driver data, so a later update can send it without an EAN
     * lookup.
     */
    protected ListingBundle getListingBundle(JSONObject mpListing, Map<String, JSONObject> mapOpcToProductInfos, Boolean extended) {
        ListingBundle listingBundle = new ListingBundle();            
        listingBundle.init();

        Listing listing = listingBundle.getListing();
        listingBundle.setChannel(credentialBundle.getChannel());
       
        Product product = listingBundle.getProduct();
        listingBundle.getShop_category_map();

        String errorMessage = "";

        listing.setTitle(MpUtils.getStringIfSet(mpListing,"name"));
        listing.setSku(MpUtils.getStringIfSet(mpListing,"sku"));
        listing.setPrice(MpUtils.getDoubleIfSet(mpListing,"price"));
        listing.setQuantity(MpUtils.getDoubleIfSet(mpListing,"stock"));
        listing.setListing_id(MpUtils.getStringIfSet(mpListing,"product_listing_id", listing.getSku()));
        listing.setDelivery_days(MpUtils.getIntIfSet(mpListing,"handling_time"));
        JSONObject driver_data = new JSONObject();
        driver_data.put("opc", MpUtils.getStringIfSet(mpListing,"product_encoded_id"));
        listing.setDriver_data(driver_data.toString());
        
        product.setCondition_description(MpUtils.getStringIfSet(mpListing,"condition"));
        Integer condition_id = MpUtils.getIntIfSet(mpListing, "product_listing_condition_id");
        // Condition ids 1, 2 and 4 to 8 map to local condition codes, while 3 and any other id
        // fall back to new; for example, id 3 gives new and id 6 gives used_good.
        switch (condition_id) {
            case 1:
            	product.setCondition_code("new");
            	break;
            case 2:
            	product.setCondition_code("refurbished_seller");
            	break;
            case 4:
            	product.setCondition_code("like_new");
            	break;
            case 5:
            	product.setCondition_code("used_very_good");
            	break;
            case 6:
            	product.setCondition_code("used_good")	;
            	break;
            case 7:
            	product.setCondition_code("used");
            	break;
            case 8:
            	product.setCondition_code("used_fairly_good");
            	break;
            default: //All the others => new
            	product.setCondition_code("new");
        }
        
        // With extended data, the product matched by OPC adds URL, description, MPN, first image
        // and the EAN from the first product code; a miss adds a warning line instead.
        if (extended) {
            JSONObject mpProduct = mapOpcToProductInfos.get(MpUtils.getStringIfSet(mpListing, "product_encoded_id"));
        	if (mpProduct != null) {

        		listing.setUrl(MpUtils.getStringIfSet(mpProduct, "url"));
        		listing.setDescription(MpUtils.getStringIfSet(mpProduct,"description"));
        		product.setMpn(MpUtils.getStringIfSet(mpProduct,"mpn"));
        		product.setUrl_image1(MpUtils.getStringIfSet(mpProduct,"thumbnail_url"));
        		JSONArray product_codes = MpUtils.getJSONArray(mpProduct, "product_codes");
        		if (product_codes.length() > 0) {
        			product.setEan(product_codes.get(0).toString());
        		}
        	} else {
        		errorMessage += "- unable to get product's details\n";
        	}
        }

    	
    	listing.setMessage_content(errorMessage);
        // The message class is none when no problem was noted, and warning otherwise.
        listing.setMessage_class(errorMessage.isEmpty() ? "none" : "warning");
        
        product.setDescription(listing.getDescription());
        product.setSku(listing.getSku());
        product.setTitle(listing.getTitle());

        return listingBundle;
    }

	/**
	 * Returns the raw listing entries for one OPC from a single GET without paging.
	 * recoverInsertCause504 searches these entries for a matching SKU.
	 */
	public JSONArray getListingByOpc(String opc) {
		JSONObject params = new JSONObject();
        params.put("site_id", apiSiteId);
        params.put("filter[opc]", opc);

        JSONObject listingResponse = rest("listings", params);
        JSONArray mpListingsResponse = MpUtils.getJSONArray(listingResponse, "results");
		return mpListingsResponse;
	}
}

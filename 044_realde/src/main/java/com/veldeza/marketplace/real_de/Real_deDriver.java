/*
 * Connects the platform's marketplace driver model to a seller REST API, sending every call
 * through rest, which signs it with HMAC-SHA256; restV2_without_throttling maps HTTP outcomes to
 * JSON or exceptions, and restV2 retries rate-limited calls. Orders are pulled as paginated order
 * units and grouped by order id into bundles with one row per unit. Shipment and cancellation are
 * pushed back unit by unit. Listings are read by a polled asynchronous download that fetches the
 * first page inline and the remaining pages on background tasks, and are written by worker threads
 * that each process a chunk and mark listings for collection on the next poll. A category tree is
 * fetched once and cached, and the category list, the listing download and the order fee
 * calculation all use it.
 */
package com.veldeza.marketplace.real_de;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.gpsr.GpsrContainer;
import com.veldeza.common.gpsr.GpsrManufacturer;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.db.master.Loc_country;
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
import com.veldeza.common.rest.exceptions.RestException;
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
import com.veldeza.marketplace.multithread.DriverMultithreadService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance holds per-credential state between calls: delivery-time overrides, the cached
 * category maps and the listing download in progress. The async entry points read that state on
 * each poll, so one instance must serve a whole polling sequence.
 */
public class Real_deDriver extends MarketplaceDriver {
	private final static Logger logger = LoggerFactory.getLogger(Real_deDriver.class);
	/**
	 * Base URL to which each endpoint path is appended unchanged. _isV2 checks its version suffix,
	 * and setApiServer can point it elsewhere.
	 */
	protected String apiServer = "https://sellerapi.kaufland.com/v2/";
	/**
	 * Maps category id to category node. getCategoryMapV2 fills it from the whole tree, and
	 * addOrderRowV2 adds single entries to it. Because of that second writer, getCategoryMapV2
	 * checks parentCategoryMap as well before reusing this map.
	 */
	private Map<String, ObjectNode> categoryMapV2 = null;
	/**
	 * Filled by extract. For each tree node it holds that node's id_parent_category: true when the
	 * node had children, false otherwise. toChannelCategoryV2 tests only whether a key is present.
	 */
	private Map<String, Boolean> parentCategoryMap = null;
	/**
	 * Day overrides read from the credential's extra_info. 0 means no override, and the listing's
	 * own delivery days are then used unchanged.
	 */
	private Integer delivery_time_min = 0;
	private Integer delivery_time_max = 0;
	/**
	 * Pause in milliseconds between background page requests during a listing download. It keeps
	 * request bursts down.
	 */
	private Integer downloadListingSleep = 1000;
	/**
	 * Page size for listing downloads. It is used as the limit, to compute offsets and to compute
	 * the page count from the total.
	 */
	private Integer maxRecPerPage = 100;
	/**
	 * Non-null from the first poll of a listing download until a later poll finds it terminated.
	 * The Preconditions check in unifiedGetListingsV2 relies on it to refuse overlapping
	 * downloads.
	 */
	private DriverMultithreadService<ListingBundle> multithreadService;

	/**
	 * Extends the base driver's result codes with one error code for this channel.
	 */
	public static class REAL_DE_RESULTS extends RESULTS {
		public static final String REAL_DE_ERROR = "REAL_DE_ERROR";
	}

	/**
	 * Reads the optional delivery_time_min and delivery_time_max from the credential's extra_info
	 * JSON. If extra_info is not valid JSON, or a later read fails, each value not yet read keeps
	 * its default of 0, and the driver is still built.
	 */
	public Real_deDriver(CredentialBundle credentialBundle) {
		super(credentialBundle);
		try {
			JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
			delivery_time_min = MpUtils.getIntIfSet(credentialExtraInfo, "delivery_time_min",delivery_time_min);
			delivery_time_max = MpUtils.getIntIfSet(credentialExtraInfo, "delivery_time_max", delivery_time_max);
		} catch (Exception ex) {
			/*
			 * ignora credential.extra_info invalido
			 */
		}
	}
	
	/**
	 * Static capability flag that callers can query without an instance.
	 */
	public static boolean isGetChannelCategoriesSupported() {
		return true;
	}

	public void setDownloadListingSleep(Integer downloadListingSleep) {
		this.downloadListingSleep = downloadListingSleep;
	}
	
	public void setMaxRecPerPage(Integer maxRecPerPage) {
		this.maxRecPerPage = maxRecPerPage;
	}
	
	public void setApiServer(String apiServer) {
		this.apiServer = apiServer;
	}
	
	
	
	/**
	 * Returns the property names that must stay read-only for orders of this channel. The class is
	 * chosen by its simple name, Order_head or Order_row, and any other name gives an empty list.
	 */
	public static List<String> getUneditableProperties(String className) {
		List<String> ret = new ArrayList<String>();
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
		return (ret);
	}
	
	/**
	 * No GPSR field needs a channel-specific constraint here, so the returned map is always empty.
	 */
	public static Map<String, Map<String, FieldSettingConstraint>>  getGpsrSettingKeys() {
		Map<String, Map<String, FieldSettingConstraint>> res = new HashMap<>();
		//no special
		return res;
	}
	
	/**
	 * Attaches this channel's field constraints to the given setting according to its runtime type
	 * and returns that same object, not a copy. A type that matches no branch gets an empty
	 * constraint map.
	 */
	public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) {
		ParsedEntity ret = parsedEntity;
		Map<String, FieldSettingConstraint> fc = new HashMap<String, FieldSettingConstraint>();
		if (parsedEntity instanceof MarkupSetting) {
			fc.put("accept_offer", new FieldSettingConstraint(false, false, false, true));
			fc.put("accept_offer_max", new FieldSettingConstraint(false, false, 0.0d, true));
			fc.put("accept_offer_min", new FieldSettingConstraint(false, false, 0.0d, true));
			fc.put("round_digit", new FieldSettingConstraint(true, false, 0.0d, true));
			fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
			fc.put("include_paypal_fee", new FieldSettingConstraint(false, false, false, true));
			fc.put("paypal_fixed", new FieldSettingConstraint(false, false, 0.0d, true));
			fc.put("paypal_perc", new FieldSettingConstraint(false, false, 0.0d, true));

			fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
			fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));
			fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
			fc.put("use_lowest_price", new FieldSettingConstraint(false, false, false, true));
			fc.put("lowest_price_include_fee_before_check", new FieldSettingConstraint(false, false, false, true));
			fc.put("lowest_price_markup_fixed", new FieldSettingConstraint(false, false, 0.0d, true));
			fc.put("lowest_price_markup_perc_min", new FieldSettingConstraint(false, false, 0.0d, true));
			fc.put("lowest_price_step_fixed", new FieldSettingConstraint(false, false, 0.0d, true));
			fc.put("lowest_price_step_perc", new FieldSettingConstraint(false, false, 0.0d, true));
			fc.put("markup_fixed", new FieldSettingConstraint(true, false, 0.0d, true));
			fc.put("markup_perc", new FieldSettingConstraint(true, false, 0.0d, true));
			fc.put("vat_perc", new FieldSettingConstraint(true, false, 0.0d, true));
		} else if (parsedEntity instanceof PaymentSetting) {
			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<String>(), false));
			fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
			fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
			fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));
		} else if (parsedEntity instanceof QuantitySetting) {
			fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
			fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
			fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0d, true));
			fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0d, true));
			fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0d, true));
			fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0d, true));
		} else if (parsedEntity instanceof ShippingSetting) {
			fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
			fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
			// Shipping constraints sit on a single template detail. setDetails replaces whatever
			// details the setting already had with this one-element list.
			Map<String, FieldSettingConstraint> fcDetails = new HashMap<String, FieldSettingConstraint>();
			List<ShippingSettingDetail> details = new ArrayList<ShippingSettingDetail>();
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
			fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0.0d, true));
			fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, 0.0d, true));
			fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0.0d, true));
			fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.0d, true));
			
			fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", false));
			fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));
			fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
			fcDetails.put("exclude_locations",
					new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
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
		return (ret);
	}

	public static Boolean isInventoryDownloadSupported() {
		return true;
	}

	public static Boolean isRelevanceSupported() {
		return true;
	}

	/**
	 * Calls the ping endpoint, and success shows that the key and the signing token are accepted.
	 * Any failure is stored through setFailureException and reported as false instead of being
	 * thrown.
	 */
	@Override
	public Boolean checkCredential() {
		try {
			restV2("status/ping");
			return (true);
		} catch (Exception ex) {
			setFailureException(ex);
			return (false);
		}
	}
	
	/**
	 * Default window is the seven days before now, measured on the local calendar.
	 */
	@Override
	public OrdersBundle getOrders(SystemBundle systemBundle) {
		Calendar cal = Calendar.getInstance();
		Date to = cal.getTime();
		cal.add(Calendar.DATE, -7);
		Date from = cal.getTime();
		return (getOrders(systemBundle, from, to));
	}

	@Override
	public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) {
		OrdersBundle ret = new OrdersBundle();
		ret.orderBundles = new ArrayList<OrderBundle>();
		// Groups units that belong to the same order, across all pages. It is created fresh for
		// each retrieval so that orders never carry over between runs.
		Map<String, OrderBundle> ordersMap = new HashMap<String, OrderBundle>();
		return getOrdersV2(fromDate, ret, ordersMap);
	}
	
	/**
	 * Builds a new SimpleDateFormat on each call because that class is not thread-safe and this
	 * driver runs work on several threads. The output is in UTC with the offset written as +0000.
	 */
	private String dateToIso(Date input) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(input);
	}
	
	private OrdersBundle getOrdersV2(Date fromDate, OrdersBundle ret, Map<String, OrderBundle> ordersMap) {
		JSONObject params = new JSONObject();
		Integer offset = 0, limit = 30;        
		// Orders are scoped to the storefront of the credential's channel, which is its lowercase
		// two-letter country.
		params.put("storefront", getStorefront());

		// Only units the merchant ships itself are requested.
		params.put("fulfillment_type", "fulfilled_by_merchant");
		params.put("limit", limit);

		params.put("ts_updated_from_iso", dateToIso(fromDate));

		// Each status requested here needs a case in createOrderBundleV2, which throws on any
		// status it does not know.
		JSONArray statusArray = new JSONArray();
		statusArray.put("open");
		statusArray.put("need_to_be_sent");
		statusArray.put("sent");
		statusArray.put("received");
		statusArray.put("cancelled");
		statusArray.put("sent_and_autopaid");
		statusArray.put("returned");
		statusArray.put("returned_paid");
		params.put("status", statusArray);
		Integer totRecNr = 0, unitCntr = 0;
		// Each pass asks for up to limit units at offset, then moves offset on by the number of
		// units actually returned. The loop stops once that count reaches pagination.total. With a
		// total of 65 the offsets are 0, 30 and 60, the last page holds 5, and the count reaches
		// 65.
		do {
			params.put("offset", offset);
			ObjectNode response = restV2("order-units", params);
			// withObjectProperty adds an empty object when pagination is missing. total then reads
			// as 0 and the loop stops after this page.
			ObjectNode pagination = response.withObjectProperty("pagination");
			ArrayNode data = response.withArray("data");
			for (JsonNode node : data) {
				ObjectNode orderUnit = (ObjectNode) node;
				String id_order = orderUnit.path("id_order").asText("");
				OrderBundle orderBundle;
				// The first unit of an order builds its head. Later units of the same order, on
				// this page or a later one, only add rows to the existing bundle.
				if (!ordersMap.containsKey(id_order)) {
					orderBundle = createOrderBundleV2(orderUnit);
					ret.orderBundles.add(orderBundle);
					ordersMap.put(id_order, orderBundle);
				} else {
					orderBundle = ordersMap.get(id_order);
				}
				addOrderRowV2(orderBundle, orderUnit);
				// Runs for every unit, so among units with a listed currency the last one seen
				// decides the head currency.
				setHeadCurrencyV2(orderBundle, orderUnit);
			}
			totRecNr = pagination.path("total").asInt();
			unitCntr = unitCntr + data.size();
			offset = offset + data.size();
		} while (unitCntr.intValue() < totRecNr.intValue());
		return ret;
	}
	
	/**
	 * Fetches one order with its invoices embedded. The returned bundle is empty when the order
	 * has no units.
	 */
	public OrdersBundle getOrder(String orderId) {
		JSONObject params = new JSONObject();
		params.put("embedded","order_invoices");
		ObjectNode response=restV2("orders/" + orderId,params);
		//parse single order v2
		OrdersBundle ret = new OrdersBundle();
		ret.orderBundles = new ArrayList<OrderBundle>();
		buildOrderBundeV2(response).ifPresent(ret.getOrderBundles()::add);
		return (ret);
	}

	/**
	 * Builds the head from the order object itself, then adds one row per unit. The head status is
	 * taken from the first unit.
	 */
	private Optional<OrderBundle> buildOrderBundeV2(ObjectNode response){
		ObjectNode  data=response.withObjectProperty("data");
		ArrayNode   order_units= data.withArray("order_units");
		if(order_units.size()==0){
			return Optional.empty();
		}
		OrderBundle orderBundle= createOrderBundleV2(data);
		for(int i=0;i<order_units.size();i++){
			ObjectNode order_unit=(ObjectNode) order_units.get(i);
			addOrderRowV2(orderBundle,order_unit);
			setHeadCurrencyV2(orderBundle,order_unit);
		}
		return Optional.of(orderBundle);
	}
	
	/**
	 * Only the five listed currency codes change the head. Any other value, or a missing one,
	 * leaves the head currency as it already was.
	 */
	private void setHeadCurrencyV2(OrderBundle orderBundle, ObjectNode order_unit){
		if(order_unit.path("currency").asText("").equals("CZK")){
			orderBundle.getOrder_head().setCurrency("CZK");
		}
		if(order_unit.path("currency").asText("").equals("BGN")){
			orderBundle.getOrder_head().setCurrency("BGN");
		}
		if(order_unit.path("currency").asText("").equals("PLN")){
			orderBundle.getOrder_head().setCurrency("PLN");
		}
		if(order_unit.path("currency").asText("").equals("RON")){
			orderBundle.getOrder_head().setCurrency("RON");
		}
		if(order_unit.path("currency").asText("").equals("MDL")){
			orderBundle.getOrder_head().setCurrency("MDL");
		}
	}
	
	/**
	 * True when apiServer ends with the v2/ segment, as the default base URL does.
	 */
	public boolean _isV2() {
		return(apiServer.endsWith("v2/"));
	}
	
	/**
	 * Acceptance needs no API call on this channel, so the bundle goes back unchanged.
	 */
	@Override
	public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) {
		return ordersBundle;
	}

	@Override
	public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
		return ordersBundle;
	}

	@Override
	public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) {
		OrdersBundle ret = ordersBundle;
		for (OrderBundle orderBundle : ordersBundle.orderBundles) {
			// A failure stops the remaining rows of this order only. Its message goes to the
			// head's status_message and the loop continues with the next order.
			try {
				for (Order_row order_row : orderBundle.order_rows) {
					// Rows without a shipping date are skipped and never reported as shipped.
					if (order_row.getDate_shipping() == null) {
						continue;
					}
					// The row's courier is used when it is non-empty and known in the couriers
					// map, or when the head has none; otherwise the head's courier is used. For
					// example, an empty row code and a head code fast_post select fast_post.
					String courierCode = ((!order_row.getCourier_code().isEmpty() && !MpUtils.isNull(ordersBundle.couriers) && ordersBundle.couriers.containsKey(order_row.getCourier_code())) || orderBundle.order_head.getCourier_code().isEmpty())?order_row.getCourier_code():orderBundle.order_head.getCourier_code();
					// Codes not in the map are sent as they are, with underscores turned into
					// hyphens. A known courier sends its code, or its name when the code is empty,
					// with underscores turned into hyphens and parentheses dropped, so the name
					// Fast_Post (EU) becomes Fast-Post EU.
					if (MpUtils.isNull(ordersBundle.couriers)||(!ordersBundle.couriers.containsKey(courierCode))) {
						courierCode = courierCode.replaceAll("_", "-");
					} else {
						Courier courier = ordersBundle.couriers.get(courierCode);
						courierCode = (courier.getCode().isEmpty()?courier.getName():courier.getCode()).replaceAll("_", "-").replaceAll("\\(", "").replaceAll("\\)", "");
					}
					// The row's tracking number is used, and the head's only when the row has
					// none.
					String tracking = order_row.getTracking().isEmpty()?orderBundle.order_head.getTracking():order_row.getTracking();
					String transaction_id = order_row.getTransaction_id();
					sendOrderAsShippedV2(courierCode,tracking,transaction_id);
				}
			} catch (MarketplaceException ex) {
				orderBundle.order_head.setStatus_message(ex.getOriginalMessage());
			} catch (Exception ex) {
				orderBundle.order_head.setStatus_message(MarketplaceException.exceptionMessage(ex, true));
			}
		}
				
		return(ret);
	}

	/**
	 * An empty courier code is sent as Other. The request targets a single order unit, identified
	 * by the row's transaction id.
	 */
	private void sendOrderAsShippedV2(String courierCode, String tracking, String transaction_id){
		ObjectNode payload=JsonNodeFactory.instance.objectNode();
		payload.put("carrier_code", (courierCode.isEmpty()?"Other":courierCode));
		payload.put("tracking_numbers",tracking);
		restV2("order-units/"+transaction_id+"/send", null, payload,"PATCH");
	}
	
	
	@Override
	public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) {
		OrdersBundle ret = ordersBundle;
		for (OrderBundle orderBundle : ordersBundle.orderBundles) {
			
			try {
				for (Order_row order_row: orderBundle.order_rows) {
					
					ObjectNode payload=JsonNodeFactory.instance.objectNode();
					payload.put("reason","GeneralAdjustment");
					restV2("order-units/"+order_row.getTransaction_id()+"/cancel", null, payload,"PATCH");
				}
			} catch (MarketplaceException me) {
				orderBundle.order_head.setStatus_message(me.getOriginalMessage());
			} catch (Exception ex) {
				orderBundle.order_head.setStatus_message(MarketplaceException.exceptionMessage(ex, true));
			}
		}
		return(ret);
	}

	@Override
	public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) {
		return ordersBundle;
	}

	@Override
	public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) {
		//TBI
		return(ordersBundle);
	}

	/**
	 * Returns a synthetic root entry followed by one entry per cached category, leaving out the
	 * marketplace root id 1. Entries follow the map's iteration order, not the tree order.
	 */
	@Override
	public List<Channel_category> getChannelCategories() {
		Channel_category root_channel_category = new Channel_category();
		root_channel_category.setChannel(credentialBundle.channel.getId());
		root_channel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
		root_channel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
		root_channel_category.setIs_leaf(0);
		root_channel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
		root_channel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
		root_channel_category.setCategory_level(0);
		List<Channel_category> ret = new ArrayList<Channel_category>();
		ret.add(root_channel_category);
		Map<String, ObjectNode> categoryMap = getCategoryMapV2();
		for (Map.Entry<String, ObjectNode> entry : categoryMap.entrySet()) {
			ObjectNode mpCategory = entry.getValue();
			toChannelCategoryV2(mpCategory, categoryMap).ifPresent(ret::add);
		}
		return(ret);
	}
	
	/**
	 * Returns empty for id 1, the marketplace's own root, which the synthetic root entry stands in
	 * for.
	 */
	private Optional<Channel_category> toChannelCategoryV2(ObjectNode mpCategory, Map<String, ObjectNode> categoryMap) {
		String id_category=mpCategory.get("id_category").asText("");	
		if(id_category.equals("1")){
			return(Optional.empty());
		}
		Channel_category channel_category=new Channel_category();
		channel_category.setChannel(credentialBundle.channel.getId());
		channel_category.setCategory_id(id_category);
		channel_category.setName(mpCategory.path("title_plural").asText(""));
		channel_category.setCategory_level(mpCategory.path("level").asInt(0));
		// is_leaf is 0 exactly when id_category is a key of parentCategoryMap, whatever value is
		// stored under it.
		channel_category.setIs_leaf(parentCategoryMap.containsKey(id_category)?0:1);
		// Fixed and percentage fees come straight from the category node. No maximum fee is
		// applied.
		channel_category.setSale_fee(mpCategory.path("fixed_fee").asDouble(0d));
		channel_category.setSale_fee_perc(mpCategory.path("variable_fee").asDouble(0d));
		channel_category.setSale_fee_max(0d);
		/*
		a separatore in a ID is not a problem because we are building the ID
		*/
		String id_parent_category = mpCategory.path("id_parent_category").asText("");
		String path_id = id_category;
		String path_name = mpCategory.path("title_plural").asText("");
		// Top-level categories are attached to the synthetic root id; deeper ones keep their
		// marketplace parent id.
		if (id_parent_category.equals("1")) {
			channel_category.setParent_id(MP_1ST_CATEGORY_TREE_ID);
		} else {
			channel_category.setParent_id(id_parent_category);
			ObjectNode parentCategory;
			// Walks up the parents until id 1, putting each ancestor in front. For 30 under 20
			// under 10 under 1, path_id becomes 10, 20, 30 joined by catIdPathSep, and the
			// synthetic root is prefixed below. A parent id that is not in categoryMap makes get
			// return null, and the walk fails on it.
			while (!id_parent_category.equals("1")) {
				parentCategory = categoryMap.get(id_parent_category);
				path_id = parentCategory.path("id_category").asText("") + catIdPathSep + path_id;
				path_name = parentCategory.path("title_plural").asText("") + catNamePathSep + path_name;
				id_parent_category = parentCategory.path("id_parent_category").asText("");
			}
		}
		channel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID + catIdPathSep + path_id);
		channel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME + catNamePathSep + path_name);
		return(Optional.of(channel_category));
	}

	@Override
	public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) {
		return(getMessagesV2(fromDate));
	}
	
	/**
	 * Pages through the ticket messages created since fromDate, with the same scheme as
	 * getOrdersV2: offset moves by the number returned until pagination.total is reached.
	 */
	private List<Shop_message> getMessagesV2(Date fromDate){
		List<Shop_message> ret=new ArrayList<Shop_message>();
		JSONObject params=new JSONObject();
		Integer offset=0,limit=30;
		params.put("limit",limit);
		params.put("ts_created_from_iso",dateToIso(fromDate));
		Integer totRecNr=0,unitCntr=0;
		do{
			params.put("offset",offset);
			ObjectNode response=restV2("tickets/messages",params);
			ObjectNode pagination=response.withObjectProperty("pagination");
			ArrayNode  data=response.withArray("data");
			for(JsonNode node:data){
				ObjectNode jsonMessage=(ObjectNode) node;
				Shop_message shop_message=new Shop_message();
				// withObjectProperty yields an empty object when author is missing, so the sender
				// name and role fall back to empty strings.
				shop_message.setFrom_name(jsonMessage.withObjectProperty("author").path("name").asText("")); 
				shop_message.setMessage(jsonMessage.path("text").asText("")); 
				shop_message.setMessage_id(jsonMessage.path("id_ticket_message").asText("")); 
				shop_message.setSubject("Ticket " + jsonMessage.path("id_ticket").asText("") +" - message from " + jsonMessage.withObjectProperty("author").path("role").asText(""));		
				
				// Jackson converts the ISO timestamp string into a Date with its default date
				// handling.
				Date date_message=new ObjectMapper().convertValue(jsonMessage.path("ts_created_iso"),Date.class);
				shop_message.setMessage_date(date_message);				
				ret.add(shop_message);
			}
			totRecNr=pagination.path("total").asInt();
			unitCntr=unitCntr+data.size();
			offset=offset+data.size();
		}while(unitCntr<totRecNr);
		return(ret);
	}

	@Override
	public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) {
		// Plain listings, without product data, for every channel given.
		return unifiedGetListingsV2(systemBundle, false, channels);
	}

	@Override
	public ListingsBundle getExtendedListings(SystemBundle systemBundle) {
		// Extended listings also embed product data, but only for the credential's own channel.
		return(unifiedGetListingsV2(systemBundle, true, Arrays.asList(credentialBundle.getChannel())));
		
	}

	@Override
	public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {
		if (asyncMode && systemBundle != null) {
			ListingsBundle ret = new ListingsBundle();
			ret.setListingBundles(new ArrayList<ListingBundle>());
			ret.setIs_for_channel_only(true);
			try {
				// First poll, with empty session data: invalid listings are taken out and returned
				// at once, and the rest are handed to worker threads. The session data set here
				// marks the work as running for the following polls.
				if (systemBundle.getAsyncSessionData().isEmpty()) {
					systemBundle.setSupportsPartialResults(true);
					systemBundle.setAsyncSessionData("isThreadRunning");
					ret = avoidFatalOnSetListings(listingsBundle);
					listListings(listingsBundle);
				} else {
					// Later polls return only the listings the threads have finished, which they
					// mark waiting. Each one is switched to done so the next poll does not return
					// it again.
					for (ListingBundle listingBundle: listingsBundle.getListingBundles()) {
						if (listingBundle.getListing().getStatus().equals("waiting")) {
							listingBundle.getListing().setStatus("done");
							ret.getListingBundles().add(listingBundle);
						}
					}
					// Each thread removes its entry from threadsData when it ends. When none is
					// left, clearing the session data ends the polling cycle.
					if (threadsData.isEmpty()) {
						systemBundle.setAsyncSessionData("");
					}
				}
				return (ret);
			} catch (Exception ex) {
				throw new MarketplaceException("MP_APP_ERROR",this.getClass().getSimpleName()+".setListingsActions",ex);
			}
		} else {
			// Only the asynchronous, polled mode is supported; a synchronous call always fails.
			throw new MarketplaceException("MP_APP_ERROR",this.getClass().getSimpleName()+".setListingsActions","Synchronous call not supported");
		}
	}
	
	/**
	 * Only shipping profiles exist on this channel: the result maps shipping group id to name, and
	 * any other profile type gives an empty map.
	 */
	public Map<String, String> getSellerProfileRules(String profileType) {
		if (!profileType.equalsIgnoreCase("shipping")) {
			return new HashMap<String, String>();
		}
		return(getShippingGroupsV2());
	}
	
	/**
	 * Collects every shipping group of the credential's storefront, paging by the number returned
	 * until pagination.total is reached. A repeated id would overwrite the earlier name.
	 */
	private Map<String, String> getShippingGroupsV2(){
		JSONObject params=new JSONObject();
		Integer offset=0,limit=30;
		Integer  totRecNr=0,unitCntr=0;
		params.put("limit",limit);
		params.put("storefront",getStorefront());
		Map<String,String> ret=new HashMap<String,String>();
		do{
			params.put("offset",offset);
			ObjectNode response=restV2("shipping-groups",params);
			ObjectNode pagination=response.withObjectProperty("pagination");
			ArrayNode  data=response.withArray("data");
			String _name="", id_shipping_group="";
			for(JsonNode node:data){
				_name=node.path("name").asText("");
				id_shipping_group=node.path("id_shipping_group").asText();
				ret.put(id_shipping_group,_name);
			}
			totRecNr=pagination.path("total").asInt();
			unitCntr=unitCntr+data.size();
			offset=offset+data.size();
		}while(unitCntr<totRecNr);
		return(ret);
		
	}


	private void listListings(ListingsBundle listingsBundle) {
		// One Runnable is shared by all threads. Each thread works on its own chunk, found through
		// threadsData.
		Runnable myThread = listListingsThreadDefine();
		listingsActionThreadStart(myThread, listingsBundle);
	}

	private Runnable listListingsThreadDefine() {
		return(new Runnable() {
			@Override
			public void run() {
				// Each thread looks up its chunk by its own thread id and handles the listings in
				// order. It removes its entry at the end, and that removal is what
				// setListingsActions watches to know all work is done.
				ListingsBundle myListingsBundle = (ListingsBundle) threadsData.get(Thread.currentThread().getId());
				int totItems = myListingsBundle.getListingBundles().size();
				for (int cntr = 0; cntr < totItems; cntr++) {
					ListingBundle listingBundle = myListingsBundle.getListingBundles().get(cntr);
					Listing listing = listingBundle.getListing();
					if (simulationMode) {
						listingAction_simulation(listing);
					} else {
						try {
							// An error on one listing is written to that listing and does not stop
							// the rest of the chunk.
							listListing(listingBundle,myListingsBundle);
						} catch (MarketplaceException ex) {
							listing.setMessage_content(ex.getOriginalMessage());
							listing.setMessage_class("error");
						} catch (Exception ex) {
							listing.setMessage_content(ex.getMessage());
							listing.setMessage_class("error");
						} finally {
							// waiting is set in finally, on success and on failure alike, so every
							// processed listing is collected by the next poll.
							listing.setStatus("waiting");
						}
					}
				}
				threadsData.remove(Thread.currentThread().getId());
			}
		});
	}
	
	/**
	 * Splits the listings into chunks of ceil(total / maxThread) items and starts one thread per
	 * chunk. With 10 listings and maxThread 4 the chunks hold 3, 3, 3 and 1. An empty list starts
	 * no thread.
	 */
	private void listingsActionThreadStart(Runnable myThread, ListingsBundle listingsBundle) {
		int outerCntr = 0;
		int totItems = listingsBundle.getListingBundles().size();
		int maxInChunk = totItems/maxThread + (totItems%maxThread > 0?1:0);
		while (outerCntr < totItems) {
			int innerCntr = 0;
			ListingsBundle listingsBundleChunk = new ListingsBundle();
			listingsBundleChunk.setListingBundles(new ArrayList<ListingBundle>());
			while (outerCntr < totItems && innerCntr < maxInChunk) {
				ListingBundle listingBundle = listingsBundle.getListingBundles().get(outerCntr);
				outerCntr++;
				listingsBundleChunk.getListingBundles().add(listingBundle);
				innerCntr++;
			}
			if (listingsBundleChunk.getListingBundles().size() > 0) {
				Thread thread = new Thread(myThread);
				// The chunk is registered before start, so the new thread always finds it under
				// its own id.
				threadsData.put(thread.getId(), listingsBundleChunk);
				thread.start();
			}
		}
	}

	private void listListing(ListingBundle listingBundle, ListingsBundle listingsBundle) {
		Listing listing = listingBundle.getListing();
		// close and delete both remove the unit. restV2_without_throttling turns a 404 on DELETE
		// into a normal response, so a unit that is already gone is not an error.
		if (listing.getAction().equals("close") || listing.getAction().equals("delete")) {
			JSONObject args = new JSONObject();
			args.put("storefront",getStorefront());
			ObjectNode response = restV2("units/"+listing.getListing_id(),args,null,"DELETE");
			if (logger.isDebugEnabled()) { 
				logger.debug("delete for {} returned: {}",listing.getListing_id(),response.path("message"));
			}
		} else {
			// Every other action, including insert, update and any unknown value, goes through the
			// insert-or-update path.
			updateListingV2(listingBundle,listingsBundle);
			return;
		}
	}
	
	private void updateListingV2(ListingBundle listingBundle, ListingsBundle listingsBundle) {
		Listing listing = listingBundle.getListing();
		Product product = listingBundle.getProduct();
		ShippingSetting shippingSetting = listingBundle.getShippingSetting();
		
		if(listing.getAction().equals("insert")) {
			ObjectNode payload = JsonNodeFactory.instance.objectNode();
            // Quantity goes as a whole-number string, and handling time comes from
            // getDeliveryTimeMax.
            payload.put("amount", String.format("%.0f", listing.getQuantity()));
            payload.put("handling_time", getDeliveryTimeMax(listing));
			// Price is sent in whole cents with half-up rounding. 19.99 times 100 is 1998.9999… in
			// double arithmetic, which formats to 1999.
			payload.put("listing_price",String.format("%.0f",listing.getPrice() * 100d).replace(".",""));
			payload.put("note", product.getCondition_description());
			// The shipping group is sent only when the shipping setting has a non-empty
			// marketplace rule. Otherwise the field is left out.
			if(shippingSetting != null && shippingSetting.getMarketplace_rule() != null && !shippingSetting.getMarketplace_rule().isEmpty()) {
				payload.put("id_shipping_group", shippingSetting.getMarketplace_rule());
			}
			// ISBN is used when it is present, and EAN otherwise. avoidFatalOnSetListings has
			// already rejected listings that have neither.
			payload.put("ean",product.getIsbn().isEmpty() ? product.getEan() :  product.getIsbn());
			// id_offer is sku~shop. responseToListingV2 and addOrderRowV2 read the SKU back as the
			// part before the first ~, so SKU ABC-1 in shop 7 comes back as ABC-1.
			payload.put("id_offer","%s~%s".formatted(listing.getSku(), listing.getShop()));

			addEcoParticipation(product, payload);
			
			ListingToBePublished ll = new ListingToBePublished(listing,product);
			//some of the condition code are not supported by real de.
			//we map them manually
			Map<String, String> conditionCodeMap = new HashMap<>();
			conditionCodeMap.put("like_new","USED___AS_NEW");
			conditionCodeMap.put("refurbished_manufacturer","USED___AS_NEW");
			conditionCodeMap.put("refurbished_seller","USED___AS_NEW");
			conditionCodeMap.put("used_very_good","USED___VERY_GOOD");
			conditionCodeMap.put("used_good","USED___GOOD");
			conditionCodeMap.put("used","USED___ACCEPTABLE");
			conditionCodeMap.put("used_fairly_good","USED___ACCEPTABLE");
			payload.put("condition", ll.getMarketplaceCondition(pc -> conditionCodeMap.getOrDefault(pc, "NEW")));
			JSONObject args = new JSONObject();
			args.put("storefront",getStorefront());

			// Save payload request
			saveListingPayloadRequest(listing, payload);

			ObjectNode response = restV2("units",args,payload);
			// The unit id returned by the insert becomes the listing id, which later updates and
			// deletes put in their paths.
			String listing_id = response.withObjectProperty("data").path("id_unit").asText("");
			listing.setListing_id(listing_id);
		} else {
			//update
			ObjectNode payload = JsonNodeFactory.instance.objectNode();
            payload.put("amount", String.format("%.0f", listing.getQuantity()));
            payload.put("handling_time", getDeliveryTimeMax(listing));
			payload.put("listing_price",String.format("%.0f",listing.getPrice() * 100d).replace(".",""));
			payload.put("note", product.getCondition_description());
			if(shippingSetting != null && shippingSetting.getMarketplace_rule() != null && !shippingSetting.getMarketplace_rule().isEmpty()) {
				payload.put("id_shipping_group", shippingSetting.getMarketplace_rule());
			}
			addEcoParticipation(product, payload);

			JSONObject args = new JSONObject();
			args.put("storefront",getStorefront());
			// Save payload request
			try {
				saveListingPayloadRequest(listing, payload);
				restV2("units/" + listing.getListing_id(),args,payload, "PATCH");
			} catch (MarketplaceException me) {
				//404 means that listing is not found in kaufland, we archive it locally
				if (me.getCause() instanceof RestException restEx){
					if (restEx.getHttpError().getResponseCode() == 404) {
						listing.setAction("none");
						listing.setStatus("none");
						listing.setActive(0);
						listing.setMessage_class("warning");
						listing.setMessage_code("");
						listing.setMessage_content("Listing with id " + listing.getListing_id() + " was not active on the marketplace. Set as not active on ListingHub too");
						listing.setListing_id("");
					} else {
						// Any other failure is rethrown, and the worker thread records it on the
						// listing.
						throw me;
					}
				} else {
					throw me;
				}
			}
		}
	}

	
	/**
	 * withObjectProperty creates an empty gpsr object on the listing's extra_info when there is
	 * none. Parsing errors and runtime errors raised while writing are both rethrown as
	 * RuntimeException, with a message naming the step that failed.
	 */
	protected void manageGpsrData(ListingBundle lb, ObjectNode payload, ListingsBundle.LocCountryMap locCountryMap) {
		var listing = lb.getListing();
		ObjectNode gpsr = listing.getExtra_info().withObjectProperty("gpsr");
		if (gpsr.isObject()) {
			try {
				GpsrContainer gpsrContainer = new ObjectMapper().treeToValue(gpsr, GpsrContainer.class);
				if (!gpsrContainer.isEmpty()) {
					addGpsrManufacturer(payload, gpsrContainer, locCountryMap);
				}
			} catch (RuntimeException re) {
				throw new RuntimeException("Error while writing gpsr info", re);
			} catch (JsonProcessingException e) {
				throw new RuntimeException("Error while parsing and using gpsr from listing.extra_info", e);
			}
		}

	}

	/*
	 * writes "product_safety_contact" with name, email_address, phone_number and a comma separated address
	 */
	private void addGpsrManufacturer(ObjectNode payload, GpsrContainer gpsrContainer, ListingsBundle.LocCountryMap locCountryMap) {
		// A missing manufacturer leaves the payload untouched, with no product_safety_contact
		// added.
		Preconditions.checkNotNull(gpsrContainer);
		GpsrManufacturer manufacturer = gpsrContainer.getManufacturer();
		if(manufacturer == null) {
			return;
		}
		ObjectNode productSafetyContact = JsonNodeFactory.instance.objectNode();
		
		// Adds a field only when its value is non-empty. Missing manufacturer data leaves the key
		// out instead of sending an empty string.
		BiConsumer<String, Supplier<String>> addField = (field, sup) -> {
			String value = sup.get();
			if(Strings.isNullOrEmpty(value)) {
				return;
			}
			productSafetyContact.put(field, value);
		};
		
		
		addField.accept("name", manufacturer::getCompanyName);
		addField.accept("email_address", manufacturer::getEmail);
		addField.accept("phone_number", manufacturer::getPhone);
		// The country becomes its ISO alpha-2 code when the map recognises it by name or by either
		// ISO code. Otherwise the raw value is kept.
		String country = locCountryMap.getLocCountryFromNameOrIso2OrIso3(manufacturer.getCountry()).map(Loc_country::getIso_alpha_2).orElse(manufacturer.getCountry());
		addField.accept("address", () -> {
			String street1 = manufacturer.getStreet1();
			String street2 = manufacturer.getStreet2();
			String city = manufacturer.getCityName();
			String postal = manufacturer.getPostalCode();
			String state = manufacturer.getProvince();
			String countryVal = country;
			// Empty parts are skipped. For example, street1 A 1, no street2, city Town, postal
			// 123, an empty province and country DE give A 1, Town, 123, DE.
			return Stream
					.of(street1, street2, city, postal, state, countryVal)
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining(", "));
		});
		
		// The contact object is attached even when no field was added to it.
		payload.set("product_safety_contact", productSafetyContact);
	}

	/**
	 * The eco_participation attribute holds euros and is sent as whole cents, so 0.5 becomes 50. A
	 * value that does not parse is only logged: the field is left out and the listing call still
	 * goes ahead.
	 */
	private void addEcoParticipation(Product product, ObjectNode payload) {
		if (product.getAttributes() != null && product.getAttributes().has("eco_participation")) {
			try {
				String ecoParticipationStr = product.getAttributes().get("eco_participation").asText();
				if (ecoParticipationStr != null && !ecoParticipationStr.isEmpty()) {
					double ecoParticipationEuro = Double.parseDouble(ecoParticipationStr);
					int ecoParticipationCents = (int) Math.round(ecoParticipationEuro * 100);
					payload.put("eco_participation", ecoParticipationCents);
				}
			} catch (Exception e) {
				logger.warn("Error processing eco_participation attribute for product {}: {}", product.getSku(), e.getMessage());
			}
		}
	}

	/**
	 * Uses the credential maximum when it is set and not below the listing's days, or when the
	 * listing has no days. With a maximum of 5, listing days 3 give 5, 7 give 7 and 0 give 5. With
	 * a maximum of 0 the listing's days are used.
	 */
	private Integer getDeliveryTimeMax(Listing listing) {
		return (delivery_time_max > 0 && (delivery_time_max >= listing.getDelivery_days() || listing.getDelivery_days().equals(0)))?delivery_time_max:listing.getDelivery_days(); 
	}

	/**
	 * With a minimum of 2, listing days 3 give 2, 1 give 1 and 0 give 2. With a minimum of 0 the
	 * listing's days are used, so a listing with 0 days and no override fails validation.
	 */
	private Integer getDeliveryTimeMin(Listing listing) {
		return (delivery_time_min > 0 && (delivery_time_min <= listing.getDelivery_days() || listing.getDelivery_days().equals(0)))?delivery_time_min:listing.getDelivery_days(); 
	}
	
	/**
	 * Checks insert and update listings before any thread starts. Failing ones are removed from
	 * the input through the iterator, so threads never send them, and are returned at once with
	 * status done and all reasons joined by newlines.
	 */
	protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle) {
		ListingsBundle ret = new ListingsBundle();
		ret.setListingBundles(new ArrayList<ListingBundle>());
		ret.setIs_for_channel_only(true);
		for (Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator(); iter.hasNext();) {
			ListingBundle listingBundle = iter.next();
			Listing listing = listingBundle.getListing();
			Product product = listingBundle.getProduct();
			String errorMessage = "";
			if (listing.getAction().equals("insert") || listing.getAction().equals("update")) {
				if (product.getEan().isEmpty() && product.getIsbn().isEmpty()) {
					errorMessage += "product id EAN is required\n";
				}
				// A price of exactly 0 counts as missing.
				if (listing.getPrice() == 0d) {
					errorMessage += "listing price is required\n";
				}
				if (getDeliveryTimeMin(listing) <= 0) {
					errorMessage += "listing delivery time min must be greater than zero\n";
				}
			}
			if (!errorMessage.isEmpty()) {
				listing.setMessage_class("error");
				listing.setMessage_content(errorMessage);
				listing.setStatus("done");
				ret.getListingBundles().add(listingBundle);
				iter.remove();
			}
		}
	
		return (ret);
	}

	/**
	 * Stands in for a real call when simulationMode is on: it sleeps half a second, then sets the
	 * message class from random ranges, about 10% error, 6% warning and 5% fatal. A random UUID
	 * becomes the listing id unless the class ends up error or fatal.
	 */
	protected void listingAction_simulation(Listing listing) {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			//non mi serve
		}
		listing.setStatus("waiting");
		Double random = Math.random();
		if (random > 0.42d && random < 0.52d) {
			listing.setMessage_class("error");
			listing.setMessage_content("zumpa zumpa");
		} else if (random > 0.52d && random < 0.58d) {
			listing.setMessage_class("warning");
			listing.setMessage_content("zumpa zumpa");
		} else if (random > 0.58d && random < 0.63d) {
			listing.setMessage_class("fatal");
			listing.setMessage_content("zumpa zumpa");
		}
		if (!listing.getMessage_class().equals("fatal") && !listing.getMessage_class().equals("error")) {
			listing.setListing_id(UUID.randomUUID().toString());
		}
	}
	
	private ObjectNode restV2(String endpoint) {
		// An empty method string lets rest choose GET or POST, depending on whether a payload is
		// given.
		return(restV2(endpoint, null, null,""));
	}

	private ObjectNode restV2(String endpoint, JSONObject params) {
		return(restV2(endpoint, params, null,""));
	}

	private ObjectNode restV2(String endpoint, JSONObject params, ObjectNode payload) {
		return(restV2(endpoint, params, payload,""));
	}

    /**
     * Retries up to 10 times, waiting 5 seconds, when the rate limit (HTTP 429) is reached.
     */
    private ObjectNode restV2(String endpoint, JSONObject params, ObjectNode _payload, String _method){
        int tryNum=0;
        do{
            try{
                return restV2_without_throttling(endpoint, params, _payload, _method);
            } catch(MarketplaceException me){
                // Only a 429 wrapped as a RestException is retried. tryNum++ < 10 allows ten
                // waits, so at most eleven attempts are made before the last 429 is rethrown.
                if(me.getException() instanceof RestException restException &&
						(restException.getHttpError().getResponseCode() == 429 && tryNum++ < 10)){
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                        // An interrupt stops the retries and is rethrown wrapped as unchecked.
                        throw new RuntimeException("Interrupted while waiting for rest on " + endpoint, ie);
                    }
                } else {
                	//throw any other exception
                    throw me;
                }
            }
        }while(true);
    }

	private ObjectNode restV2_without_throttling(String endpoint, JSONObject params, ObjectNode _payload, String _method) {
		    // Maps each HTTP outcome while the response is still open. DELETE with 404 or 204
		    // becomes a synthetic success. Other 404s and unexpected codes throw with a
		    // RestException carrying the status. A 400 is turned into a readable list of field
		    // errors, and a 2xx body is parsed as a JSON object.
		    return rest(endpoint, params, _payload, _method, (httpRequest, httpResponse) -> {
		    	if(httpResponse.getStatusLine().getStatusCode()==404 &&
						httpRequest.getMethod().equalsIgnoreCase("DELETE")){
						ObjectNode ret=JsonNodeFactory.instance.objectNode();
						ret.put("response","returned 404. The element is already deleted");
						ret.put("response_code",404);
						return (ret);
				}
				if(httpResponse.getStatusLine().getStatusCode()==204 &&
						httpRequest.getMethod().equalsIgnoreCase("DELETE")){
						ObjectNode ret=JsonNodeFactory.instance.objectNode();
						ret.put("response","returned 204. The delete was successful");
						ret.put("response_code",204);
						return (ret);		
				}
				// updateListingV2 inspects this RestException cause to archive a listing that no
				// longer exists on the marketplace.
				if(httpResponse.getStatusLine().getStatusCode()==404){
						SrHttpError httpError=new SrHttpError(httpRequest,httpResponse,_payload);
						RestException restException=new RestException("MP_SYS_ERROR","Real_deDriver.rest","object not found",httpError);
						throw new MarketplaceException("MP_SYS_ERROR","Real_deDriver.rest",restException.getHttpError().printAsHttpErrorMessage(),restException);
				}
				if(httpResponse.getStatusLine().getStatusCode()==400){
						String sUrl=httpRequest.getURI().toString();
						String method=httpRequest.getMethod();
						// The trace added to the message repeats the URL, query parameters,
						// payload and method for diagnosis.
						String myTrace="\n\n"+sUrl+"\n"+(params==null?"null":params.toString(4))+"\n"+(_payload==null?"null":_payload.toPrettyString())+"\n"+method;
						try (InputStream is = httpResponse.getEntity().getContent()) {
							String responseAsString = new String(ByteStreams.toByteArray(is), "UTF8");
							try {
								JsonNode errorJson = new ObjectMapper().readTree(responseAsString);
								String errorMessage = errorJson.path("message").asText("");
								String response="error message returned by kaufland is: "+errorMessage+"\n";
								for (JsonNode error: errorJson.withArray("errors")) {
									response+="error in field "+error.path("field").asText("")+" with message: "+ error.path("message").asText("")+"\n";
								}
								// This throw sits inside the try for JSON parsing, but it is not a
								// JsonProcessingException, so it passes straight out.
								throw new MarketplaceException("MP_SYS_ERROR","Real_deDriver.rest",response+"\n\n"+myTrace);
									} catch (JsonProcessingException e) {
										logger.warn("response for a 400 is not json valid",e);
										throw new MarketplaceException("MP_SYS_ERROR","Real_deDriver.rest",responseAsString+myTrace);
									}
						} catch (IOException e1) {
							throw new UncheckedIOException(e1);
						}

				}
				if(httpResponse.getStatusLine().getStatusCode()>=200 &&
						httpResponse.getStatusLine().getStatusCode()<=299){
						HttpEntity entity=httpResponse.getEntity();
						if(entity==null){
							// A 2xx with no body is accepted only for a 204 on PATCH. Any other
							// empty success is treated as an error.
							if(httpResponse.getStatusLine().getStatusCode()==204 && "PATCH".equals(httpRequest.getMethod())){
								ObjectNode ret=JsonNodeFactory.instance.objectNode();
								ret.put("response","returned 204. The PATCH was successful");
								ret.put("response_code",204);
								return (ret);		
							} else {
								throw new IllegalStateException("real_de return no response on: "+new SrHttpError(httpRequest,httpResponse).printAsHttpErrorMessage());
							}
						}
						try (InputStream is = httpResponse.getEntity().getContent()) {
							String response = MpUtils.getHttpResponseMessage(is);
							// The cast requires the body to be a JSON object; an array body would
							// fail here.
							return (ObjectNode) new ObjectMapper().readTree(response);
						}catch (IOException ioe){
							throw new UncheckedIOException(ioe);
						}
				}
				// Every other status, 429 included, ends here. restV2 reads the RestException
				// status to decide whether to retry.
				SrHttpError httpError=new SrHttpError(httpRequest,httpResponse,_payload);
				RestException restException=new RestException("MP_SYS_ERROR","Real_deDriver.rest","status code unexpected",httpError);
				throw new MarketplaceException("MP_SYS_ERROR","Real_deDriver.rest",restException.getHttpError().printAsHttpErrorMessage(),restException);
		    });
	}
	
    private <T> T rest(String endpoint, JSONObject params, Object payload,String _method,
			BiFunction<HttpRequestBase, CloseableHttpResponse, T> toRes) {
        // A new client is built for each call, with redirects off and the driver's timeouts. It is
        // closed together with the response once toRes returns.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(communicationTimeout)
                .setRedirectsEnabled(false).build();
        try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {
        	String sUrl=apiServer+endpoint;
			String qoe="?";
        	if (params != null) {
        		// Each parameter becomes name=value with the value URL-encoded, and an array
        		// repeats the name, as in status=open&status=sent. Parameter order follows
        		// JSONObject's key order, and the signature covers whatever order results because
        		// it signs the final URL.
        		for (int i=0; i < params.length();i++) {
        			String paramName = params.names().getString(i);
					if (params.get(paramName) instanceof JSONArray){
						JSONArray array=params.getJSONArray(paramName);
						for(int j=0;j<array.length();j++){
							sUrl+= qoe + paramName + "=" + URLEncoder.encode(array.get(j).toString(),"UTF-8");
							qoe="&";
						}
					} else {								
						sUrl+= qoe + paramName + "=" + URLEncoder.encode(params.get(paramName).toString(),"UTF-8");
						qoe="&";
					}
        		}
        	}
			// An explicit method wins. Otherwise a payload means POST and no payload means GET.
			String method=!_method.isEmpty()?_method:payload!=null?"POST":"GET";
			HttpRequestBase request;
			if(method.equals("PATCH")){
				HttpPatch httpPatch=new HttpPatch(sUrl);
				if(payload!=null){
					StringEntity entity=new StringEntity(payload.toString(),StandardCharsets.UTF_8);
					httpPatch.setEntity(entity);
				}
				request=httpPatch;
			} else if(method.equalsIgnoreCase("GET")){
				HttpGet httpGet=new HttpGet(sUrl);
				request=httpGet;
			} else if(method.equalsIgnoreCase("POST")){
				HttpPost httpPost=new HttpPost(sUrl);
				if(payload != null){
					StringEntity entity=new StringEntity(payload.toString(),StandardCharsets.UTF_8);
					httpPost.setEntity(entity);
				}				
				request=httpPost;				
			} else if(method.equalsIgnoreCase("DELETE")){
				HttpDelete httpDelete=new HttpDelete(sUrl);
				request=httpDelete;				
			} else{
				throw new IllegalArgumentException("method not supported: "+method);
			}
        	// Seconds since the epoch. The same value is signed and also sent in shop-timestamp.
        	String timestamp = Long.valueOf(new Date().getTime()/1000l).toString();
        	request.addHeader("Accept-Type", "application/json");
        	request.addHeader("User-Agent", "ListingHub");
        	// The signed body is exactly the string sent, or empty when there is no payload.
        	String body=payload!=null?payload.toString():"";
        	String signature = getRestSignature(method,sUrl,body,timestamp);
        	request.addHeader("shop-client-key", credentialBundle.getCredential().getApi_key());
        	request.addHeader("shop-signature", signature);
        	request.addHeader("shop-timestamp", timestamp);
        	request.addHeader("accept", "application/json");
        	request.addHeader("Content-Type", "application/json");
			try (CloseableHttpResponse httpResponse = httpclient.execute(request)) {
				// toRes runs while the response is open, so it can still read the entity before
				// try-with-resources closes it.
				return (toRes.apply(request, httpResponse));
			}
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Joins method, full URL, body and timestamp with newlines and signs the result with
     * HMAC-SHA256, keyed by the credential token. The signature is returned as lowercase hex.
     */
    private String getRestSignature(String method, String uri, String body, String timestamp) {
    	String data = method+"\n"+uri+"\n"+body+"\n"+timestamp;
    	try {
	    	Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
	    	SecretKeySpec secret_key = new SecretKeySpec(credentialBundle.getCredential().getToken().getBytes(StandardCharsets.UTF_8), "HmacSHA256");
	    	sha256_HMAC.init(secret_key);
	    	byte[] signature = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zero bytes, so the hex can come out shorter than 64
			// characters. The second format pads on the left with spaces, and those are turned
			// into zeros. A MAC starting with byte 00 gives 62 hex digits, padded back to 64.
			String ret= String.format("%032x", new BigInteger(1, signature));
			ret = String.format("%1$64s", ret).replaceAll(" ", "0");
	    	return(ret);
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}    	    	
    }
	
	private ListingsBundle unifiedGetListingsV2(SystemBundle systemBundle, Boolean extended, List<Channel> channels) {
		ListingsBundle ret = new ListingsBundle();
		if (asyncMode && systemBundle != null) {
			ret.setListingBundles(new ArrayList<ListingBundle>());
			ret.setIs_for_channel_only(true);
			// First poll: page 1 of each channel is fetched inline and returned now, and the
			// remaining pages are queued on background tasks. Later polls drain what those tasks
			// have produced.
			if (systemBundle.getAsyncSessionData().isEmpty()) {
				systemBundle.setAsyncSessionData("isThreadRunning");
				systemBundle.setSupportsPartialResults(true);

				synchronized (this) {
					// Refuses to start while the service of an earlier download is still held.
					Preconditions.checkState(multithreadService==null);
					multithreadService = new DriverMultithreadService<>(channels.size());
					try {
						for(Channel channel:channels) {
							Channel ch = channel;
							try {
								ObjectNode response=getListingsPageV2(1,extended, ch);
								ObjectNode pagination=response.withObjectProperty("pagination");
								Integer total=pagination.path("total").asInt();
								// The page count comes from the first response's total. 250 units
								// with page size 100 give 3 pages, at offsets 0, 100 and 200.
								Integer pages=(int) Math.ceil((double)total/(double)maxRecPerPage);
								ret.getListingBundles().addAll(responseToListingsV2(response,extended,ch));
								multithreadService.addLog(ch.getChannel_code(), "isThreadRunning: %s - first page of %d downloaded".formatted(ch.getChannel_code(), pages));
								// One background task per channel fetches pages 2 and up in order,
								// pausing downloadListingSleep between requests.
								multithreadService.submit(blockingQueue -> {
									for (int i = 2; i <= pages; i++){
										try {
											ObjectNode _response = getListingsPageV2(i, extended,ch);
											blockingQueue.addAll(responseToListingsV2(_response, extended,ch));
											multithreadService.addLog(ch.getChannel_code(), "isThreadRunning: %s - %d of %d pages downloaded".formatted(ch.getChannel_code(), i, pages));
										} catch (Exception ex) {
											// A failed page is logged and skipped, and the later
											// pages are still fetched.
											multithreadService.addLog(ch.getChannel_code(), "isThreadRunning: ERROR page %d of %d channel %s: %s".formatted(i, pages, ch.getChannel_code(), ex.getMessage()));
										}
										try {
											//slow down
											Thread.sleep(downloadListingSleep);
										} catch (InterruptedException e) {
											//do nothing
										}
									}
								});
							} catch (Exception ex) {
								// A failure on the first page skips that channel, and the other
								// channels continue.
								multithreadService.addLog(ch.getChannel_code(), "isThreadRunning: ERROR initial page channel %s: %s".formatted(ch.getChannel_code(), ex.getMessage()));
							}
						}
					} finally {
						if(multithreadService!=null) {
							// shutdown only blocks new submissions. Tasks already submitted keep
							// running, and later polls drain their results.
							multithreadService.shutdown();
						}
					}
				}
				
			} else {
				try {
					// Each later poll returns whatever listings have arrived since the previous
					// one.
					multithreadService.drainTo(ret.getListingBundles());
					Map<String, List<String>> partialLogs = multithreadService.drainLogs();
					StringBuilder sb = new StringBuilder();
					partialLogs.forEach((k,v)-> {
						v.forEach(line->{
							sb.append(line).append("\n");
						});
					});
					// Session data must stay non-empty while the download runs. When there are no
					// new log lines, the running marker is put back.
					systemBundle.setAsyncSessionData(sb.length() > 0 ? sb.toString() : "isThreadRunning");
				} catch (Exception ex) {
					throw ex;
				} finally {
					synchronized (this) {
						// Once the service has terminated, clearing the session data ends polling,
						// and setting the field to null lets a new download start.
						if(multithreadService==null || multithreadService.isTerminated()) {
							systemBundle.setAsyncSessionData("");
							multithreadService = null;
						}
					}
				}
			}
		} else {
			throw new MarketplaceException("MP_APP_ERROR",this.getClass().getSimpleName()+".unifiedGetListings","Synchronous call not supported");
		}
		return(ret);
	}
	
	private List<ListingBundle> responseToListingsV2(ObjectNode response,boolean extended,Channel channel){
		// Converts every unit on the page. A unit that fails to convert still yields a bundle
		// carrying its error.
		List<ListingBundle> res=new ArrayList<ListingBundle>();
		for(JsonNode unit:response.withArray("data")){
			res.add(responseToListingV2((ObjectNode) unit,extended,channel));
		}
		return(res);
	}
	
	private ListingBundle responseToListingV2(ObjectNode unit,boolean extended,Channel channel){
		ListingBundle listingBundle = new ListingBundle();
		listingBundle.init();
		listingBundle.setChannel(channel);
		Listing listing = listingBundle.getListing();
		Product product = listingBundle.getProduct();
		ShippingSetting shippingSetting = listingBundle.getShippingSetting();
		// A parse failure is recorded on that listing instead of aborting the whole page.
		try {
			product.setCondition_description(unit.path("note").asText(""));
			listing.setQuantity(unit.path("amount").asDouble(0d));
			// Price and shipping rate come in cents, so 1999 becomes 19.99.
			listing.setPrice(unit.path("price").asDouble(0d) / 100.0);
			listing.setSku(unit.path("id_offer").asText("").split("~", 2)[0]);
			listing.setListing_id(unit.path("id_unit").asText(""));
			String condition=unit.path("condition").asText("");
			// default falls through into NEW, so any unknown condition reads as new.
			switch(condition){
				case "USED___AS_NEW":
					product.setCondition_code("like_new");
					break;
				case "USED___VERY_GOOD":
					product.setCondition_code("used_very_good");
					break;
				case "USED___GOOD":
					product.setCondition_code("used_good");
					break;
				case "USED___ACCEPTABLE":
					product.setCondition_code("used");
					break;
				default:
				case "NEW":
					product.setCondition_code("new");
			}
			listing.setPrice_shipping1(unit.path("shipping_rate").asDouble(0d)/100.0);
			ShippingSettingDetail shippingSettingDetail=new ShippingSettingDetail();
			shippingSettingDetail.setShipping_code(unit.path("id_shipping_group").asText(""));
			shippingSettingDetail.setShipping_fee(listing.getPrice_shipping1());
			// Each unit adds one shipping detail holding its shipping group and fee.
			shippingSetting.getDetails().add(shippingSettingDetail);
			if(extended){
				ObjectNode jsonProduct=unit.withObjectProperty("product");
				ArrayNode eans=jsonProduct.withArray("eans");
				if(eans.size()>0){
					product.setEan(eans.get(0).asText("").toString());
				}
				product.setTitle(jsonProduct.path("title").asText(""));
				listing.setChannel_category(jsonProduct.path("id_category").asText(""));
				product.setUrl_image1(jsonProduct.path("main_picture").asText(""));
				product.setBrand(jsonProduct.path("manufacturer").asText(""));
				listing.setUrl(jsonProduct.path("url").asText(""));
				
				//category
				/*
				the product only carries its own category, so the chain is rebuilt from the category tree:
				category1 is the one nearest the root, the next two follow down the chain if they exist
				* */
				Map<String, ObjectNode> categoryMap = getCategoryMapV2();
				LinkedList<ObjectNode> productCategoryChain = new LinkedList<>();
				String id_category = jsonProduct.path("id_category").asText("");
				// The chain runs from the product's own category up to, but not including, root id
				// 1. For a leaf C under B under A the list is [C, B, A], giving category1 A,
				// category2 B and category3 C; levels below the third are not kept.
				while(!id_category.isEmpty() && !id_category.equals("1")){
					ObjectNode category = categoryMap.get(id_category);
					productCategoryChain.add(category);
					id_category = category.path("id_parent_category").asText("");
				}
				Shop_category_map shop_category_map = listingBundle.getShop_category_map();
				if (productCategoryChain.size() > 0) {
					ObjectNode category = productCategoryChain.get(productCategoryChain.size() - 1);
					shop_category_map.setShop_category1(category.path("title_plural").asText(""));
					product.setCatalog_category1(shop_category_map.getShop_category1());
				}
				if (productCategoryChain.size() > 1) {
					ObjectNode category = productCategoryChain.get(productCategoryChain.size() - 2);
					shop_category_map.setShop_category2(category.path("title_plural").asText(""));
					product.setCatalog_category2(shop_category_map.getShop_category2());
				}
				if (productCategoryChain.size() > 2) {
					ObjectNode category = productCategoryChain.get(productCategoryChain.size() - 3);
					shop_category_map.setShop_category3(category.path("title_plural").asText(""));
					product.setCatalog_category3(shop_category_map.getShop_category3());
				}
			}
		} catch (MarketplaceException ex) {
			listing.setMessage_class("error");
			listing.setMessage_content(ex.getCode() + ": " + ex.getOriginalMessage());
		} catch (Exception ex) {
			listing.setMessage_class("error");
			listing.setMessage_content(ex.getMessage());
		}
		return(listingBundle);
	}
	
	private ObjectNode getListingsPageV2(int pageNr,boolean extend, Channel channel){
		JSONObject params=new JSONObject();

		params.put("limit", maxRecPerPage);

		// Pages are numbered from 1, so the offset is (pageNr - 1) * maxRecPerPage. The storefront
		// comes from the given channel, not from the credential's.
		params.put("offset", (pageNr - 1) * maxRecPerPage);
		params.put("storefront", getStorefront(channel));
		if(extend){
			params.put("embedded", "products");
		}
		return restV2("units",params);
	}
	
	/**
	 * Synchronized because background download tasks and the caller may ask for the map at the
	 * same time. The tree is fetched once and reused for as long as both maps are set.
	 */
	private synchronized Map<String, ObjectNode> getCategoryMapV2(){
		if(categoryMapV2!=null && parentCategoryMap!=null){
			return(categoryMapV2);
		}
		Map<String, ObjectNode> categoryMap = new HashMap<>();
		// parentCategoryMap is reset before the fetch because extract fills it while walking the
		// tree.
		parentCategoryMap = new HashMap<>();
		JSONObject params = new JSONObject();
		params.put("storefront", getStorefront());
		ObjectNode response = restV2("categories/tree", params);
		extract(response.withObjectProperty("data"), categoryMap);
		categoryMapV2=categoryMap;
		return(categoryMapV2);
	}
	
	/**
	 * Flattens the tree depth-first into categoryMap. children is removed from each node before it
	 * is stored, so stored nodes hold only their own fields.
	 */
	private void extract(ObjectNode nodeCategory, Map<String, ObjectNode> categoryMap){
		ArrayNode children;
		children=(ArrayNode)nodeCategory.remove("children");
		categoryMap.put(nodeCategory.path("id_category").asText(""),nodeCategory);
		String id_parent_category = nodeCategory.path("id_parent_category").asText("");
		if(children!=null && children.size()>0){
			// The flag is stored under the node's parent id, not under its own id.
			parentCategoryMap.put(id_parent_category,true);
			for(int i=0;i<children.size();i++){
				extract((ObjectNode)children.get(i),categoryMap);
			}
		} else {
			parentCategoryMap.put(id_parent_category,false);
		}
	}
	
	private OrderBundle createOrderBundleV2(ObjectNode data){
		OrderBundle orderBundle = new OrderBundle();
		Order_head order_head= new Order_head();
		order_head.setCode(data.path("id_order").asText(""));
		Date date_order = new ObjectMapper().convertValue(data.path("ts_created_iso"), Date.class);
		order_head.setDate_order(date_order);
		// Called with either a full order that has order_units or a single unit. On a unit,
		// withArray adds an empty order_units array to the node, so get(0) is null and the status
		// is read from the unit itself. That added array then shows up in the stored driver_info.
		JsonNode order_unit = data.withArray("order_units").get(0);
		if(order_unit == null) {
			// no order units: read the status from the data itself
			order_unit = data;
		}

		String status = order_unit.path("status").asText("");

		// Nothing in getOrdersV2 catches this exception, so an unsupported status aborts the whole
		// retrieval, not just this order.
		switch (status) {
			// unsupported statuses stop the order creation
			case "open" -> order_head.setStatus("standby");
			case "need_to_be_sent" -> order_head.setStatus("standby");
			case "received" -> order_head.setStatus("sent");
			case "sent" -> order_head.setStatus("sent");
			case "sent_and_autopaid" -> order_head.setStatus("sent");
			case "cancelled" -> order_head.setStatus("cancelled");
			case "returned" -> order_head.setStatus("cancelled");
			case "returned_paid" -> order_head.setStatus("cancelled");
			default -> throw new RuntimeException("Unable to create order bundle for order " + order_head.getCode() + " cause status " + status + " is not supported");
		}
		order_head.setBuyer_user_id(data.withObjectProperty("buyer").path("id_buyer").asText(""));
		order_head.setBuyer_email(data.withObjectProperty("buyer").path("email").asText(""));
		// Each address is read only when it is present and non-null. Otherwise the buyer fields
		// keep their defaults.
		if(data.hasNonNull("billing_address")){
			ObjectNode billing_address = data.withObjectProperty("billing_address");
			String company_name = billing_address.path("company_name").asText("");
			String buyer_name = billing_address.path("last_name").asText("")+" "+ billing_address.path("first_name").asText("");
			buyer_name = buyer_name.trim();
			// The name is the company and the person joined by " - " only when both exist. The
			// person is last name then first name, trimmed, so a missing half leaves no stray
			// space: company empty, last Last and first empty give Last.
			order_head.setBuyer_name(company_name+(!company_name.isEmpty()&&!buyer_name.isEmpty()?" - ":"")+buyer_name);
			order_head.setBuyer_address1(billing_address.path("street").asText("")+" "+ billing_address.path("house_number").asText(""));
			order_head.setBuyer_zip(billing_address.path("postcode").asText(""));
			order_head.setBuyer_address2(billing_address.path("additional_field").asText(""));
			order_head.setBuyer_city(billing_address.path("city").asText(""));
			order_head.setBuyer_phone(billing_address.path("phone").asText(""));
			order_head.setBuyer_country(billing_address.path("country").asText(""));
		}
		if(data.hasNonNull("shipping_address")) {
			ObjectNode shipping_address = data.withObjectProperty("shipping_address");
			String company_name = shipping_address.path("company_name").asText("");
			String buyer_name = shipping_address.path("last_name").asText("") + " " + shipping_address.path("first_name").asText("");
			buyer_name = buyer_name.trim();
			order_head.setBuyer_name_dd(company_name + (!company_name.isEmpty() && !buyer_name.isEmpty() ? " - " : "") + buyer_name);
			order_head.setBuyer_address1_dd(shipping_address.path("street").asText("") + " " + shipping_address.path("house_number").asText(""));
			order_head.setBuyer_zip_dd(shipping_address.path("postcode").asText(""));
			order_head.setBuyer_address2_dd(shipping_address.path("additional_field").asText(""));
			order_head.setBuyer_city_dd(shipping_address.path("city").asText(""));
			order_head.setBuyer_phone_dd(shipping_address.path("phone").asText(""));
			order_head.setBuyer_country_dd(shipping_address.path("country").asText(""));
		}
		orderBundle.setOrder_head(order_head);
		orderBundle.setOrder_rows(new ArrayList<Order_row>());
		JSONObject driver_info = new JSONObject();
		driver_info.put("order_head", data.toString());
		// The raw order or unit JSON is kept in driver_info under order_head.
		order_head.setDriver_info(driver_info.toString());
		saveOrderHeadPayloadResponse(order_head, data.toString());
		return (orderBundle);

	}
	
	
	private void addOrderRowV2(OrderBundle orderBundle, ObjectNode order_unit){
		Order_head order_head=orderBundle.getOrder_head();
		//la shipping_rate viene sommata al totale ordine
		double order_unit_price = order_unit.path("price").asDouble(0d) / 100.0;
		double order_unit_shipping_price = order_unit.path("shipping_rate").asDouble(0d) / 100.0;
		// Head price adds unit price plus shipping, both converted from cents. Units of 1999 and
		// 499 add 24.98 to price and 4.99 to shipping_price.
		order_head.setPrice(order_head.getPrice() + order_unit_price + order_unit_shipping_price);
		order_head.setShipping_price(order_head.getShipping_price() + order_unit_shipping_price);
		Order_row order_row=new Order_row();
		order_row.setTransaction_id(order_unit.path("id_order_unit").asText(""));
		order_row.setPrice(order_unit.path("price").asDouble(0d)/100.0);


		String id_offer = order_unit.path("id_offer").asText("");
		String[] parts = id_offer.split("~", 2);
		String originalSku = parts[0];
		order_row.setSku(originalSku);

		order_row.setShipping_note(order_unit.path("note").asText(""));
		order_row.setShipping_price(order_unit.path("shipping_rate").asDouble(0d)/100.0);
		
		// eco_fee and packaging_fee are in cents
		double ecoFee = order_unit.path("eco_fee").asDouble(0d) / 100.0;
		double packagingFee = order_unit.path("packaging_fee").asDouble(0d) / 100.0;
		double totalFees = ecoFee + packagingFee;

		// Eco and packaging fees, converted from cents, are added to price_discount_markup on the
		// row and the head only when their sum is positive.
		if(totalFees > 0d) {
			order_head.setPrice_discount_markup(order_head.getPrice_discount_markup() + totalFees);
			order_row.setPrice_discount_markup(totalFees);
			if (logger.isDebugEnabled()) {
				logger.debug("Added eco-fee ({}) and packaging_fee ({}) to price_discount_markup for order {}",
							 ecoFee, packagingFee, order_head.getCode());
			}
		}
		
		ObjectNode product=order_unit.withObjectProperty("product");
		order_row.setProduct_id(product.path("id_product").asText(""));
		order_row.setTitle(product.path("title").asText(""));
		// Each unit is one item, so every row has quantity 1, and three identical items give three
		// rows.
		order_row.setQuantity(1);
		ArrayNode eans=product.withArray("eans");
		if(eans.size()>0){
			order_row.setEan(eans.get(0).asText(""));
		}
		order_row.setCategory_id(product.path("id_category").asText(""));
		// Categories are fetched one at a time and cached in categoryMapV2 without touching
		// parentCategoryMap, so getCategoryMapV2 still loads the full tree later.
		if(categoryMapV2==null){
			categoryMapV2=new HashMap<String,ObjectNode>();
		}
		if(!categoryMapV2.containsKey(order_row.getCategory_id())){
			JSONObject args=new JSONObject();
			args.put("storefront",getStorefront());
			ObjectNode categoriesResponse=restV2("categories/"+order_row.getCategory_id(),args);
			categoryMapV2.put(order_row.getCategory_id(),categoriesResponse.withObjectProperty("data"));
		}
		ObjectNode mpCategory=categoryMapV2.get(order_row.getCategory_id());
		// VAT and fees come from the category node, and each is 0 when missing.
		order_row.setVat_perc(mpCategory.path("vat").asDouble(0d));		
		order_row.setCategory_name(mpCategory.path("title_plural").asText());
		order_row.setImage_url(product.path("main_picture").asText(""));
		order_row.setBrand(product.path("manufacturer").asText(""));
		double price = order_unit.path("price").asDouble(0d) / 100.0;
		double variableFeePerc = mpCategory.path("variable_fee").asDouble(0d);
		double fixedFee = mpCategory.path("fixed_fee").asDouble(0d);
		// The fee is price × variable_fee% + fixed_fee. A price of 19.99 with variable 10 and
		// fixed 0.5 gives 2.499, which is also added to the head's fee.
		double row_fee = (price * (variableFeePerc / 100.0)) + fixedFee;
		order_row.setMarketplace_fee(row_fee);
		order_head.setMarketplace_fee(order_head.getMarketplace_fee() + row_fee);
		
		orderBundle.getOrder_rows().add(order_row);
	}

	private String getStorefront() {
		return getStorefront(credentialBundle.getChannel()); 
	}

	private String getStorefront(Channel channel) {
		// The storefront is the channel's two-letter country, lowercased.
		return channel.getCountry2().toLowerCase(); 
	}

	public void getStorefrontAPI(){
		JSONObject params=new JSONObject();
		ObjectNode response=restV2("info/storefront/",params);
		response.withArrayProperty("data");
	}
	
}

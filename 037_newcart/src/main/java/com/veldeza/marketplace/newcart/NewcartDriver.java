/*
 * Imports orders from a web service reached through the channel credentials and maps them onto the
 * shared order model. The static methods describe this channel to the rest of the program: which
 * order fields are read-only and which setting fields exist, with their defaults. The main flow
 * goes getOrders to rest, which sends the request and turns the XML reply into JSON, then to
 * fillOrder and fillOrderRow for each order and product. checkCredential reuses getOrders as a
 * test call. Most methods that write back to the service return their input, or an empty result,
 * without a request.
 */
package com.veldeza.marketplace.newcart;

import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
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
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class NewcartDriver extends MarketplaceDriver {

	// driver result codes
	public static class NEWCART_RESULTS extends RESULTS {

		/**
		 * Adds one driver-specific result code to the inherited RESULTS codes; the value is the
		 * constant's own name.
		 */
		public final static String NEWCART_ERROR = "NEWCART_ERROR";

	}

	/**
	 * The superclass constructor runs first and sets the inherited fields. After that,
	 * excludeListingsWithoutImage is set to true only when it is still null, so a value already
	 * set to false is kept.
	 */
	public NewcartDriver(CredentialBundle credentialBundle) throws Exception {
		super(credentialBundle);
		if (excludeListingsWithoutImage == null) {
			excludeListingsWithoutImage = true;
		}
	}

	/**
	 * Always reports that pre-sale is not supported; it reads no state, so it can be called
	 * without a driver instance.
	 */
	public static Boolean isPreSaleSupported() {
		return false;
	}

	/**
	 * Lists the properties that other code must not edit for the given class, matched by simple
	 * class name against Order_head and Order_row. Any other name gives an empty list, not null. A
	 * null className throws NullPointerException from equals.
	 */
	public static List<String> getUneditableProperties(String className) {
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
			ret.add("shipping_price");
			ret.add("shipping_code");
			ret.add("buyer_checkout_message");
			ret.add("price_discount_markup");
			ret.add("payment_code");
			ret.add("status");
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

	/**
	 * Fills the field constraints on the entity it is given and returns that same object. The
	 * constraint set is chosen by the entity's runtime type. A type that matches no branch gets an
	 * empty constraint map. For ShippingSetting, the details list on the entity is also replaced.
	 */
	public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {
		ParsedEntity ret = parsedEntity;
		Map<String, FieldSettingConstraint> fc = new HashMap<>();
		if (parsedEntity instanceof MarkupSetting) {
			// [mandatory, readonly, default value, allow blank]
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
			fc.put("payment_codes", new FieldSettingConstraint(false, false, new ArrayList<String>(), false));
			fc.put("paypal_autopay", new FieldSettingConstraint(false, false, false, true));
			fc.put("paypal_email", new FieldSettingConstraint(false, false, "", true));
			fc.put("payment_instruction", new FieldSettingConstraint(false, false, "", true));
		} else if (parsedEntity instanceof QuantitySetting) {
			fc.put("is_fulfilled_by_marketplace", new FieldSettingConstraint(false, false, false, true));
			// The quantity mode defaults to the string "from_db" and is mandatory, unlike the
			// optional numeric limits in other groups.
			fc.put("quantity_mode", new FieldSettingConstraint(true, false, "from_db", true));
			fc.put("quantity_fixed", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("quantity_max", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("quantity_random_max", new FieldSettingConstraint(true, false, 0.0, true));
			fc.put("quantity_random_min", new FieldSettingConstraint(true, false, 0.0, true));
		} else if (parsedEntity instanceof ShippingSetting) {
			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
			// Shipping constraints are kept per detail entry instead of in fc. fc itself only
			// receives the two top-level shipping fields above.
			Map<String, FieldSettingConstraint> fcDetails = new HashMap<String, FieldSettingConstraint>();
			List<ShippingSettingDetail> details = new ArrayList<>();
			ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();
			fcDetails.put("is_enabled", new FieldSettingConstraint(false, false, true, true));
			fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("is_shipping_discount_option_national_promo",
					new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("is_shipping_discount_option_international_promo",
					new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("include_vat", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("vat_perc", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.0, true));
			// shipping_code and the list-valued location defaults are the only detail fields here
			// set up differently from simple flags and amounts; shipping_code is the one that does
			// not allow blank.
			fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", false));
			fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("delivery_days", new FieldSettingConstraint(false, false, 0, true));
			fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
			fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
			shippingSettingDetail.setFieldConstraints(fcDetails);
			details.add(shippingSettingDetail);
			// Builds a second constraint map by copying each entry with mandatory forced to false,
			// while keeping readonly, defaultValue and allowBlank. Every entry in fcDetails is
			// already non-mandatory, so the copy holds the same values in separate objects. The
			// default objects, such as the empty lists, are shared between both maps by reference.
			Map<String, FieldSettingConstraint> _fcDetails = new HashMap<String, FieldSettingConstraint>();
			shippingSettingDetail = new ShippingSettingDetail();
			for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
				FieldSettingConstraint f = e.getValue();
				_fcDetails.put(e.getKey(), new FieldSettingConstraint(false, f.readonly, f.defaultValue, f.allowBlank));
			}
			shippingSettingDetail.setFieldConstraints(_fcDetails);
			// details ends with six entries. Index 0 has its own constraints, and indices 1 to 5
			// are the same ShippingSettingDetail instance. A change made through any of those five
			// appears in all of them.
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
		} else if (parsedEntity instanceof PolicySetting) {
			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("return_policy", new FieldSettingConstraint(false, false, "", false));
			fc.put("return_days", new FieldSettingConstraint(false, false, 0, false));
			fc.put("shipped_from_country", new FieldSettingConstraint(false, false, "", false));
			fc.put("shipped_from_description", new FieldSettingConstraint(false, false, "", false));
			fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
		}
		// This replaces any constraints the entity already had; nothing is merged.
		ret.setFieldConstraints(fc);
		return ret;
	}

	/**
	 * Checks the login by fetching orders for a window where start equals end, both the current
	 * instant. A completed round trip therefore proves the credentials without depending on order
	 * volume. A failure is stored through setFailureException and false is returned instead of the
	 * exception being thrown.
	 */
	public Boolean checkCredential() {
		Boolean ret = false;
		try {
			Date date = new Date();
			getOrders(null, date, date);
			ret = true;
		} catch (Exception ex) {
			setFailureException(ex);
		}
		return ret;
	}

	/**
	 * Uses a seven-day window ending now. For example, a call at 10:00 on day 15 requests orders
	 * from 10:00 on day 8 to 10:00 on day 15.
	 */
	public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
		Calendar cal = Calendar.getInstance();
		Date to = (cal.getTime());
		cal.add(Calendar.DATE, -7);
		Date from = (cal.getTime());
		return getOrders(systemBundle, from, to);
	}

	/**
	 * Convenience overload for a request with no query parameters and no body.
	 */
	private JSONObject rest(String endpoint) throws Exception {
		return rest(endpoint, null, null);
	}

	/**
	 * Convenience overload for a request with query parameters but no body.
	 */
	private JSONObject rest(String endpoint, JSONObject params) throws Exception {
		return rest(endpoint, params, null);
	}

	/**
	 * Builds the endpoint address from the merchant id used as a base address, adding a slash only
	 * when one is missing. For example, base "abc" gives "abc/ws/orders_export.php", and base
	 * "abc/" gives the same result. Login and password always go in the query string. Each extra
	 * parameter value is URL-encoded, but parameter names are appended as given. Their order
	 * follows the JSONObject key order, which is not fixed.
	 */
	private JSONObject rest(String endpoint, JSONObject params, JSONObject payload) throws Exception {
		String slash = (credentialBundle.getCredential().getMerchant_id().endsWith("/") ? "" : "/");
		String sUrl = credentialBundle.getCredential().getMerchant_id() + slash + "ws/" + endpoint + ".php?login="
				+ URLEncoder.encode(credentialBundle.getCredential().getUsername(), "UTF-8") + "&password="
				+ URLEncoder.encode(credentialBundle.getCredential().getPassword(), "UTF-8");
		if (params != null) {
			for (int i = 0; i < params.length(); i++) {
				String paramName = params.names().getString(i);
				sUrl += "&" + paramName + "=" + URLEncoder.encode(params.get(paramName).toString(), "UTF-8");
			}
		}
		URL url = new URL(sUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(connectionTimeout);
		conn.setReadTimeout(communicationTimeout);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		// Redirects are not followed, so a 3xx reply is not 200 and goes through the error branch
		// below.
		conn.setInstanceFollowRedirects(false);
		// A non-empty payload turns the call into a POST whose body is the JSON text in UTF-8,
		// with Content-Length set to the byte count. A null or empty payload sends a GET.
		if (payload != null && payload.length() > 0) {
			byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
			int postDataLength = postData.length;
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(postData);
		} else {
			conn.setRequestMethod("GET");
		}
		// Any status other than 200 is reported through exception with MP_SYS_ERROR and the HTTP
		// error text.
		if (conn.getResponseCode() != 200) {
			exception("MP_SYS_ERROR", "rest", MpUtils.getHttpErrorMessage(conn));
		}
		// The reply body is parsed as XML, and org.json maps elements to nested JSON objects.
		JSONObject ret = XML.toJSONObject(MpUtils.getHttpResponseMessage(conn));
		// An errors element in the reply is reported as an application error even after HTTP 200.
		// Each error entry becomes one line starting with "- ", and the lines are prefixed by the
		// endpoint name.
		if (ret.has("errors")) {
			String errorMsg = "";
			JSONArray errors = MpUtils.getJSONArray(ret.getJSONObject("errors").get("error"));
			for (int j = 0; j < errors.length(); j++) {
				errorMsg += "- " + errors.getJSONObject(j) + "\n";
			}
			exception("MP_APP_ERROR", "rest", endpoint + " error(s): " + errorMsg);
		}
		return ret;
	}

	/**
	 * A null toDate becomes the current time; fromDate is passed through as given. The result list
	 * is created before the call, so a reply with no orders gives an empty list. Any failure
	 * inside the try block, including errors raised by rest, is passed to exception again with
	 * MP_SYS_ERROR and the name getOrders.
	 */
	public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
		OrdersBundle ret = new OrdersBundle();
		ret.orderBundles = new ArrayList<>();
		toDate = (toDate == null) ? new Date() : toDate;
		try {
			JSONObject params = new JSONObject();
			// Sends oexport_status as "1" together with the ISO-formatted date bounds as
			// parameters of the orders_export endpoint.
			params.put("oexport_status", "1");
			params.put("odate_from", MpUtils.date2iso(fromDate));
			params.put("odate_to", MpUtils.date2iso(toDate));
			JSONObject response = rest("orders_export", params);
			// Orders are read from the order children under the orders element of the reply.
			JSONArray mpOrders = MpUtils.getJSONArray(MpUtils.getObjIfSet(response, "orders"), "order");
			for (int i = 0; i < mpOrders.length(); i++) {
				ret.orderBundles.add(fillOrder(mpOrders.getJSONObject(i)));
			}
		} catch (Exception ex) {
			exception("MP_SYS_ERROR", "getOrders", ex);
		}
		return ret;
	}

	/**
	 * Looks up nothing by id; it returns a new OrdersBundle without contacting the service.
	 */
	public OrdersBundle getOrder(String orderId) throws Exception {
		return new OrdersBundle();
	}

	/**
	 * Sends nothing to the service and returns the same bundle unchanged, as do the payment,
	 * shipment, cancellation and payment-cancellation methods below.
	 */
	public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}

	public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}

	public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}

	public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}

	public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle)
			throws Exception {
		return ordersBundle;
	}

	/**
	 * Reads no feedback and returns the given bundle as it was passed in.
	 */
	public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle)
					throws Exception {

		return ordersBundle;
	}

	/**
	 * No messages are fetched for any date range; the result is always a new empty list.
	 */
	public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
		return new ArrayList<>();
	}

	/**
	 * Returns an empty listing set whatever channels are passed, so no listing is read from the
	 * service.
	 */
	public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
		ListingsBundle ret = new ListingsBundle();
		ret.setListingBundles(new ArrayList<>());
		return ret;
	}

	/**
	 * Delegates to getListings with a null channel list, which gives the same empty result.
	 */
	public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {

		return getListings(systemBundle, null);
	}

	/**
	 * In simulation mode the inherited simulation handler takes over. Otherwise the incoming
	 * bundle is only marked as channel-only and returned as the same object, without any remote
	 * call.
	 */
	public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
		if (simulationMode) {
			return setListingsActions_simulation(systemBundle, listingsBundle);
		}
		ListingsBundle ret = listingsBundle;
		ret.setIs_for_channel_only(true);
		return ret;
	}

	/**
	 * Builds one order head and its rows from a single parsed order object. Order-level fields are
	 * read first, then billing and shipping contacts, custom fields, totals and status. The basket
	 * products come last.
	 */
	private OrderBundle fillOrder(JSONObject mpOrder) throws Exception {
		OrderBundle orderBundle = new OrderBundle();
		Order_head order_head = new Order_head();
		orderBundle.setOrder_head(order_head);
		orderBundle.setOrder_rows(new ArrayList<>());

		order_head.setCode(MpUtils.getStringIfSet(mpOrder, "order_id"));
		order_head.setDate_order(MpUtils.getDateIfSet(mpOrder, "order_date"));
		// The payment date is set only when order_payment_status equals 1, and it reuses
		// order_date because no separate payment timestamp is read. Otherwise it is left unset.
		if (MpUtils.getIntIfSet(mpOrder, "order_payment_status") == 1) {
			order_head.setDate_payment(MpUtils.getDateIfSet(mpOrder, "order_date"));
		}
		order_head.setPayment_code(MpUtils.getStringIfSet(mpOrder, "order_payment_type"));
		order_head.setDate_shipping(MpUtils.getDateIfSet(mpOrder, "order_shipping_date"));
		order_head.setWeight(MpUtils.getDoubleIfSet(mpOrder, "package_weight"));
		order_head.setCourier_code(MpUtils.getStringIfSet(mpOrder, "order_courier"));
		order_head.setTracking(MpUtils.getStringIfSet(mpOrder, "order_tracking_number"));
		order_head.setShipping_note(MpUtils.getStringIfSet(mpOrder, "order_shipping_notes"));
		// The shipping code comes from the shipping_type child inside order_shipping_type, not
		// from a top-level field.
		order_head.setShipping_code(
				MpUtils.getStringIfSet(MpUtils.getObjIfSet(mpOrder, "order_shipping_type"), "shipping_type"));
		order_head.setBuyer_checkout_message(MpUtils.getStringIfSet(mpOrder, "order_note"));
		order_head.setNote(MpUtils.getStringIfSet(mpOrder, "order_extra_info"));

		JSONObject order_billing_info = MpUtils.getObjIfSet(mpOrder, "order_billing_info");
		order_head.setBuyer_user_id(MpUtils.getStringIfSet(order_billing_info, "customer_id"));
		// The person's name is joined as last, middle and first with single spaces. If the middle
		// part is empty, two spaces remain between the other two.
		String buyer_name = MpUtils.getStringIfSet(order_billing_info, "last_name") + " "
				+ MpUtils.getStringIfSet(order_billing_info, "middle_name") + " "
				+ MpUtils.getStringIfSet(order_billing_info, "first_name");
		String company = MpUtils.getStringIfSet(order_billing_info, "company");
		// Without a company, the person's name becomes the buyer name. With a company, the company
		// becomes the buyer name and the person's name moves to reference_1.
		if (company.isEmpty()) {
			order_head.setBuyer_name(buyer_name);
		} else {
			order_head.setBuyer_name(company);
			order_head.setReference_1(buyer_name);
		}
		order_head.setBuyer_fiscal_code(MpUtils.getStringIfSet(order_billing_info, "ssn"));
		order_head.setBuyer_vat(MpUtils.getStringIfSet(order_billing_info, "vat_number"));
		order_head.setBuyer_address1(MpUtils.getStringIfSet(order_billing_info, "address"));
		order_head.setBuyer_city(MpUtils.getStringIfSet(order_billing_info, "city"));
		order_head.setBuyer_zip(MpUtils.getStringIfSet(order_billing_info, "zip"));
		order_head.setBuyer_province(MpUtils.getStringIfSet(order_billing_info, "state"));
		order_head.setBuyer_country(MpUtils.getStringIfSet(order_billing_info, "country"));
		order_head.setBuyer_phone(MpUtils.getStringIfSet(order_billing_info, "phone"));
		order_head.setBuyer_mobile(MpUtils.getStringIfSet(order_billing_info, "mobile"));
		order_head.setBuyer_fax(MpUtils.getStringIfSet(order_billing_info, "fax"));
		order_head.setBuyer_email(MpUtils.getStringIfSet(order_billing_info, "email"));

		// The shipping contact fills the matching _dd fields using the same rules. Here a company
		// name pushes the person's name into reference_2.
		JSONObject order_shipping_info = MpUtils.getObjIfSet(mpOrder, "order_shipping_info");
		buyer_name = MpUtils.getStringIfSet(order_shipping_info, "last_name") + " "
				+ MpUtils.getStringIfSet(order_shipping_info, "middle_name") + " "
				+ MpUtils.getStringIfSet(order_shipping_info, "first_name");
		company = MpUtils.getStringIfSet(order_shipping_info, "company");
		if (company.isEmpty()) {
			order_head.setBuyer_name_dd(buyer_name);
		} else {
			order_head.setBuyer_name_dd(company);
			order_head.setReference_2(buyer_name);
		}
		order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(order_shipping_info, "address"));
		order_head.setBuyer_city_dd(MpUtils.getStringIfSet(order_shipping_info, "city"));
		order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(order_shipping_info, "zip"));
		order_head.setBuyer_province_dd(MpUtils.getStringIfSet(order_shipping_info, "state"));
		order_head.setBuyer_country_dd(MpUtils.getStringIfSet(order_shipping_info, "country"));
		order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(order_shipping_info, "phone"));
		order_head.setBuyer_mobile_dd(MpUtils.getStringIfSet(order_shipping_info, "mobile"));
		order_head.setBuyer_fax_dd(MpUtils.getStringIfSet(order_shipping_info, "fax"));

		JSONArray custom_fields = MpUtils
				.getJSONArray(MpUtils.getObjIfSet(mpOrder, "order_custom_fields"), "field");
		// A custom field whose name matches the checked text case-insensitively and whose value is
		// exactly "1" appends "Invoice requested" to the checkout message. A blank line is added
		// first only if the message already has text, so "Ring bell" becomes "Ring bell", a blank
		// line, then "Invoice requested". org.json get throws if a field lacks name or value.
		for (int i = 0; i < custom_fields.length(); i++) {
			JSONObject custom_field = custom_fields.getJSONObject(i);
			if (custom_field.get("name").toString().equalsIgnoreCase("Richiesta Fattura Fiscale")
					&& (custom_field.get("value").toString()).equals("1")) {
				order_head.setBuyer_checkout_message(
						order_head.getBuyer_checkout_message()
								+ (order_head.getBuyer_checkout_message().isEmpty() ? "" : "\n\n") + "Invoice requested");
			}
		}

		// Currency is taken from the configured channel, not from the order data.
		order_head.setCurrency(credentialBundle.getChannel().getCurrency());

		JSONObject basket = MpUtils.getObjIfSet(mpOrder, "basket");
		// The head price is the basket grandtotal as sent, not a sum of the row totals below.
		order_head.setPrice(MpUtils.getDoubleIfSet(basket, "grandtotal"));

		order_head.setMarketplace_country(credentialBundle.channel.getCountry());
		// Status is chosen in this order: a shipping date gives "sent", otherwise order_agreement
		// "1" gives "accepted", otherwise "standby". A shipped order is therefore "sent" even if
		// the agreement flag is also set.
		if (order_head.getDate_shipping() != null) {
			order_head.setStatus("sent");
		} else if (MpUtils.getStringIfSet(mpOrder, "order_agreement").equals("1")) {
			order_head.setStatus("accepted");
		} else {
			order_head.setStatus("standby");
		}

		// Each product element in the basket becomes one order row, in reply order.
		JSONArray mpRows = MpUtils.getJSONArray(basket, "product");
		for (int i = 0; i < mpRows.length(); i++) { // SALE ROW
			orderBundle.getOrder_rows().add(fillOrderRow(mpRows.getJSONObject(i)));
		}

		return orderBundle;
	}

	/**
	 * Maps one basket product to an order row. The line total is computed locally as quantity
	 * times gross_amount; for example, qty 3 and gross_amount 12.5 give a price_total of 37.5.
	 * vat_perc is read from the total_net_amount_vat field as it stands.
	 */
	private Order_row fillOrderRow(JSONObject mpRow) throws Exception {
		Order_row order_row = new Order_row();
		order_row.setTransaction_id(MpUtils.getStringIfSet(mpRow, "record_id"));
		order_row.setSku(MpUtils.getStringIfSet(mpRow, "code"));
		order_row.setPrice(MpUtils.getDoubleIfSet(mpRow, "gross_amount"));
		order_row.setQuantity(MpUtils.getIntIfSet(mpRow, "qty"));
		order_row.setTitle(MpUtils.getStringIfSet(mpRow, "name"));
		order_row.setVat_perc(MpUtils.getDoubleIfSet(mpRow, "total_net_amount_vat"));
		order_row.setPrice_total(order_row.getQuantity() * order_row.getPrice());
		return order_row;
	}

}

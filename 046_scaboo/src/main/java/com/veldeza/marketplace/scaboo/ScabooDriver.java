/*
 * Connects the order and catalog workflows of a marketplace to its HTTP API. Orders arrive as two
 * section-sign-separated text exports, order heads and order items. Rows are matched to enum
 * columns by header name and merged into OrderBundle objects keyed by order id. Status changes go
 * back one order at a time as PUT requests to an update endpoint. Listings are turned into JSON,
 * zipped, and posted as one batch. A later call then polls the batch status, using a
 * ScabooSessionData object that is serialised into the SystemBundle between calls.
 */
package com.veldeza.marketplace.scaboo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.CharStreams;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.ProtocolSettings;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.enums.ScabooOrderStatusEnum;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.ListingDriverData;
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
import com.veldeza.marketplace.MpZipUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.scaboo.enums.APIMethodEnum;
import com.veldeza.marketplace.scaboo.enums.ListingsReportStatusEnum;
import com.veldeza.marketplace.scaboo.enums.OrderHeadColumnEnum;
import com.veldeza.marketplace.scaboo.enums.OrderRowColumnEnum;
import com.veldeza.marketplace.scaboo.enums.ResponseStatusEnum;
import com.veldeza.marketplace.scaboo.enums.RestErrorEnum;
import com.veldeza.marketplace.scaboo.enums.RetryStatusEnum;
import com.veldeza.marketplace.scaboo.exceptions.ScabooRestException;
import com.veldeza.marketplace.scaboo.rest.ActivationResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Every HTTP call builds a domain from the credential's merchant id and authenticates with the
 * credential token. Field values from the exports are normalised by the fld2* helpers before they
 * are stored on the database model objects.
 */
public class ScabooDriver extends MarketplaceDriver {

	private static final Logger logger = 
			LoggerFactory.getLogger(ScabooDriver.class);

	/**
	 * Base for the order and account endpoints used by rest2 and sendActivationRequest; endpoint
	 * names are appended directly, so they must not start with a slash.
	 */
	private final String apiServer = "https://api.scaboo.com/website/";
	/**
	 * Base for the catalog endpoints; listingsRestInit and readSubmitListingsReport add the
	 * leading slash themselves.
	 */
	private final String listingsApiServer = "https://api.scaboo.com";
	/**
	 * checkMaxRetryReached compares the session retry counter against this with >=, so a counter
	 * of 2 already aborts the listing run.
	 */
	private final Integer MAX_RETRY_ALLOWED = 2;
	/**
	 * Upper bound on the caret-joined list of extra image URLs built in listing2json; images that
	 * would overflow it are dropped and a warning is attached to the listing.
	 */
	private static final int SCABOO_PRODUCT_IMAGES_FIELD_MAX_LENGTH = 1000;
	private static final String SCABOO_PRODUCT_IMAGES_MAX_LENGHT_REACHED_WARNING = "SCABOO_W01";

	/**
	 * Passed to SrHttpError.printAsHttpErrorMessage so that error bodies of failed REST calls are
	 * rendered through formatErrorResponse.
	 */
	SrHttpError.FormatErrorsCustom<String> fxFormatErrors = (String errorResponse) ->
		formatErrorResponse(errorResponse);
		
	/**
	 * When true, fillOrderHead turns orders whose mapped status is "standby" into "accepted"; read
	 * from the credential extra info in the constructor.
	 */
	private Boolean standbyToAccepted = false;
	private ScabooCodes scabooCodes;
	/**
	 * Static, so every constructed driver overwrites the one value that
	 * getPreferredListingBatchSize returns; it stays 400 until some instance reads a batch_size.
	 */
	private static Integer batchSize = 400;
	/**
	 * Parses the order date column of the text export, e.g. "31/01/2020 14:05:00", interpreted in
	 * the Rome zone.
	 */
	private DateTimeFormatter feed_formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
			.withZone(ZoneId.of("Europe/Rome"));
	/**
	 * Parses the ISO-like dates found in JSON responses and in the shipped and paid export
	 * columns, e.g. "2020-01-31 14:05:00", also in the Rome zone.
	 */
	private DateTimeFormatter json_formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.of("Europe/Rome"));
	
	public ScabooDriver(CredentialBundle credentialBundle) throws Exception {
		super(credentialBundle);
		
		scabooCodes = new ScabooCodes(credentialBundle);
		// Only sets a default when the parent left the flag null, so an explicit setting from the
		// superclass is kept.
		if (excludeListingsWithoutImage == null)
			excludeListingsWithoutImage = true;
		
		// Any failure here, such as extra_info that is not valid JSON, is only logged, and the
		// defaults above stay in force.
		try {
			JSONObject credentialExtraInfo = new JSONObject(
					credentialBundle.getCredential().getExtra_info());
			standbyToAccepted = MpUtils.getBooleanIfSet(
				credentialExtraInfo, "standby_to_accepted", standbyToAccepted);
			batchSize = MpUtils.getIntIfSet(credentialExtraInfo, "batch_size", batchSize);
			// Floor for the configured batch size: a batch_size of 5 becomes 10, while 50 is kept.
			if (batchSize < 10)
				batchSize = 10;
		} catch (Exception ex){
			logger.error("Uncaught exception:", ex);
		}
	}

	public static Boolean isShopCategoryMapRequired() {
		return true;
	}

	public static Integer getPreferredListingBatchSize() throws Exception {
		return batchSize;
	}

	public static Boolean isRelevanceSupported() throws Exception {
		return true;
	}

	/**
	 * Fills a field-constraint map for the given setting type and returns the same object it
	 * received. A type that is not listed gets an empty map. For shipping settings, the
	 * detail-level constraints are attached to a single new ShippingSettingDetail, which replaces
	 * any existing details.
	 */
	public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity)
			throws Exception {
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
			fc.put("marketplace_rule", new FieldSettingConstraint(false, false, "", true));
			fc.put("marketplace_fulfillment_channel", new FieldSettingConstraint(false, false, "", true));
			Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
			List<ShippingSettingDetail> details = new ArrayList<>();
			ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();

			fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
			fcDetails.put("is_international", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, false, false, true));
			fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true, false, false, true));
			fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));
			fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(false, false, false, true));
			fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));
			fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0.0, true));
			fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));
			fcDetails.put("cod_cost", new FieldSettingConstraint(false, false, 0.0, true));
			fcDetails.put("shipping_code", new FieldSettingConstraint(false, false, "", false));
			fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(false, false, "", true));
			fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));
			fcDetails.put("include_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));
			fcDetails.put("exclude_locations", new FieldSettingConstraint(false, false, new ArrayList<String>(), true));

			shippingSettingDetail.setFieldConstraints(fcDetails);
			details.add(shippingSettingDetail);
			((ShippingSetting)parsedEntity).setDetails(details);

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

		} else if (parsedEntity instanceof ShopCatalogSetting) {
			fc.put("image_url_replacement", new FieldSettingConstraint(true, false, false, true));

		}

		ret.setFieldConstraints(fc);
		return ret;
	}

	/**
	 * Lists the order properties that may not be edited locally for this marketplace; any class
	 * name other than Order_head or Order_row yields an empty list.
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
			ret.add("shipping_price");
			ret.add("shipping_code");
			ret.add("buyer_checkout_message");
			ret.add("price_discount_markup");
			ret.add("payment_code");
			ret.add("status");
			ret.add("shipping_insurance_price");
			ret.add("shipping_code");
			ret.add("shipping_note");
			ret.add("buyer_invoice_ecode");
			ret.add("buyer_pec");
			
			ret.add("tracking");
			ret.add("courier_code");
		}

		else if (className.equals(Order_row.class.getSimpleName())) {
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
	 * Checks the credential by asking for today's orders export. It passes only when the body
	 * begins with the expected first header column followed by a section sign. Any exception,
	 * including an HTTP error, is recorded through setFailureException and the method returns
	 * false.
	 */
	@Override
	public Boolean checkCredential() {
		
		Boolean ret = false;
		
		try {
			JSONObject params = new JSONObject();
			params.put("type", "orders");
			params.put("orderdatestart", MpUtils.date2mysql(new Date()));
			params.put("orderdateend", MpUtils.date2mysql(new Date()));

			String buffer = this.rest2("order/export", params);
		
			String controlString = "order_id\u00a7";
			// The export always begins with its header row, so the first column name and separator
			// are enough to tell a real export apart from an error page or JSON error body.
			ret = buffer.substring(0, controlString.length()).equals(controlString);

		} catch (Exception ex) {
			setFailureException(ex);
		}
		
		return ret;
	}

	/**
	 * Default window is the last seven days up to now, computed in the JVM's default time zone by
	 * Calendar.
	 */
	public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
		Calendar cal = Calendar.getInstance();
		Date to = cal.getTime();

		cal.add(Calendar.DATE, -7);
		Date from = cal.getTime();

		return getOrders(systemBundle, from, to);
	}

	/**
	 * Maps each enum constant's ordinal to the index of the matching header column, or -1 when the
	 * export lacks it. For header ["order_id","x","cdate"], order_id gets 0 and cdate gets 2, and
	 * "x" only triggers a warning. Header names must equal the enum constant names exactly, since
	 * Enum.valueOf is case-sensitive.
	 */
	private <T extends Enum<T>> int[] matchOrderColumns(String[] header, Class<T> enumClazz) {
		Enum<?>[] enumValues = enumClazz.getEnumConstants();
		int[] headerPosition = new int[enumValues.length];
		Arrays.fill(headerPosition, -1);
		for (int i = 0; i < header.length; i++) {

			try {
				T column = Enum.valueOf(enumClazz, header[i]);
				headerPosition[column.ordinal()] = i;
			} catch (Exception ex) {
				warning("getOrders", "Column header downloaded mismatch what expected: not found " + header[i]);
			}

		}
		for (int i = 0; i < headerPosition.length; i++) {
			if (headerPosition[i] == -1) {
				warning("getOrders", "Column header expected but not downloaded: " + enumValues[i].toString());
			}
		}
		return headerPosition;
	}

	/**
	 * Splits an export body into CRLF-separated rows and section-sign-separated fields. It treats
	 * the first row as the header and calls f once per later row, together with the shared header
	 * positions. Any exception from f is wrapped with the row number and the raw fields, which
	 * stops the whole stream.
	 */
	private <T extends Enum<T>> void forEachScabooRow(String buffer, Class<T> enumClazz, BiConsumer<String[], int[]> f) {
		List<String[]> scabooOrderHeads = Splitter.on("\r\n").splitToStream(buffer).map(row -> {
			List<String> ll = Splitter.on("\u00a7").splitToList(row);
			return ll.toArray(new String[ll.size()]);
		}).toList();
		if (scabooOrderHeads.size() > 0) {
			int[] headerPosition = matchOrderColumns(scabooOrderHeads.get(0), enumClazz);
			// Starts at 1 for the header row and is incremented before each data row, so the first
			// data row is reported as row 2, matching its line in the export.
			AtomicInteger i = new AtomicInteger(1);
			scabooOrderHeads.stream().skip(1).forEach(el -> {
				i.getAndIncrement();
				if (el.length > 0) {
					try {
						f.accept(el, headerPosition);
					} catch (Exception e) {
						String context = "getOrders - error reading row " + i.get() + ": " + Arrays.toString(el);
						throw new RuntimeException(context, e);
					}
				}
			});
		}
	}

	@Override
	public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws MarketplaceException{
		return this.getOrders(systemBundle, fromDate, toDate, Optional.empty());
	}


	/**
	 * Makes two passes over the same date window. The orders export creates or fills one
	 * OrderBundle per order id. The order_items export then adds rows, but only to orders already
	 * in the map, so items without a head are dropped. A null toDate means now, and an
	 * orderIdFilter limits the heads to one order.
	 */
	public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate, Optional<String> orderIdFilter) throws MarketplaceException {
		OrdersBundle ret = new OrdersBundle();
		toDate = toDate==null?new Date():toDate;
		try {
			JSONObject params = new JSONObject();
			params.put("type", "orders");
			params.put("orderdatestart", MpUtils.date2mysql(fromDate));
			params.put("orderdateend", MpUtils.date2mysql(toDate));

			String buffer = this.rest2("order/export", params);

			HashMap<String, OrderBundle> ordersMap = new HashMap<String, OrderBundle>();

			forEachScabooRow(buffer, OrderHeadColumnEnum.class, (String[] scabooFields, int[] headerPosition) -> {
				String orderId = getOrderFieldValue(scabooFields, headerPosition,
						OrderHeadColumnEnum.order_id);
				if (StringUtils.isEmpty(orderId)) {
					return;
				} else if (orderIdFilter.isPresent()) {
					if (!orderId.equals(orderIdFilter.get())) {
						return;
					}
				}
				// An order can span several export rows, for example one for the billing and one
				// for the shipping address, so later rows refill the same Order_head instead of
				// creating a new one.
				OrderBundle orderBundle1 = ordersMap.containsKey(orderId)
						? ordersMap.get(orderId)
						: new OrderBundle();

				orderBundle1.order_head = orderBundle1.order_head != null ? orderBundle1.order_head : new Order_head();
				fillOrderHead(orderBundle1.order_head, scabooFields, headerPosition);

				// Keyed by the code that fillOrderHead just set from order_id, which is the same
				// key the item pass looks up.
				ordersMap.put(orderBundle1.order_head.getCode(), orderBundle1);
			});

			// Reuses the same params object with the same dates, changing only the export type.
			params.put("type", "order_items");
			buffer = this.rest2("order/export", params);

			forEachScabooRow(buffer, OrderRowColumnEnum.class,
					(String[] scabooFields, int[] headerPosition) -> {
						String orderId = getOrderFieldValue(
								scabooFields, headerPosition, OrderRowColumnEnum.order_id);
						if (StringUtils.isEmpty(orderId)) {
							return;
						}
						OrderBundle orderBundle1 = ordersMap.get(orderId);
						if (orderBundle1 != null) {
							fillOrderRow(orderBundle1, scabooFields, headerPosition);
						}
					});

			ret.orderBundles = new ArrayList<>();
			for (OrderBundle orderBundle : ordersMap.values()) {
				// Orders for which the item export produced no rows are left out of the result.
				if (orderBundle.order_rows != null && orderBundle.order_rows.size() > 0) {
					ret.orderBundles.add(orderBundle);
				}
			}
			// The difference between the order total and the sum of its parts is stored as the
			// discount/markup. Example: total 100, shipping 10, insurance 0 (fillOrderHead always
			// sets it to 0.0), two units at 40 gives 100 - (10 + 80) = 10.
			ret.orderBundles.forEach(orderBundle1 -> {
				Double tot_no_discount_markup = orderBundle1.order_head.getShipping_price() +
						orderBundle1.order_head.getShipping_insurance_price();
				for (Order_row order_row : orderBundle1.getOrder_rows()) {
					tot_no_discount_markup += order_row.getPrice() * order_row.getQuantity();
				}
				orderBundle1.order_head.setPrice_discount_markup(orderBundle1.order_head.getPrice() - tot_no_discount_markup);
			});

		} catch (RuntimeException re) {
			throw re;
		}
		

		return ret;
	}	
	

	/**
	 * Looks up a single order. The status endpoint gives its creation date, and then getOrders
	 * runs over a window around that date filtered to this id. Each failure path throws through
	 * this.exception with "Order not found": an error result, a missing or blank date_added, or no
	 * matching bundle.
	 */
	public OrdersBundle getOrder(String orderId) throws Exception {

		JSONObject params = new JSONObject();
		params.put("order_id", orderId);

		String buffer = this.rest2("order/status", params);

		JsonNode response = new ObjectMapper().readTree(buffer);

		if ("error".equals(response.path("result").asText("")))
			this.exception("MP_APP_ERROR", "getOrder", "Order not found");


		String date_added = response.
				path("order").
				path("date_added").asText("");
		ZonedDateTime date_added_as_localdate = json_fld2ZonedDateTime_AtZoneRome(date_added);
		if (date_added_as_localdate == null)
			this.exception("MP_APP_ERROR", "getOrder", "Order not found");

		OrdersBundle ret = new OrdersBundle();
		ret.setOrderBundles(new ArrayList<>());

		// The window runs from the start of the day before to the start of the day after, in the
		// system zone. An order added at 15:00 Rome time on day D is searched from 00:00 of D-1 to
		// 00:00 of D+1, which covers zone offsets either way.
		Date from = Date.from(date_added_as_localdate.minusDays(1).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
		Date to = Date.from(date_added_as_localdate.plusDays(1).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());

		// A null SystemBundle is accepted here because getOrders never reads it.
		OrdersBundle ordersBundle = getOrders(null, from, to, Optional.of(orderId));

		for (OrderBundle orderBundle : ordersBundle.getOrderBundles()) {
			if (orderBundle.getOrder_head().getCode().equals(orderId)) {
				ret.getOrderBundles().add(orderBundle);
			}
		}
		if (ret.getOrderBundles().isEmpty())
			this.exception("MP_APP_ERROR", "getOrder", "Order not found");

		return ret;
	}	

	/**
	 * Sends CONFIRMED for every order and stores each call's result as the status message. An
	 * empty message means success. Exceptions that updateOrderStatus does not turn into a message
	 * abort the loop and are rethrown as MP_SYS_ERROR.
	 */
	public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle,
											OrdersBundle ordersBundle)
			throws Exception {
		OrdersBundle ret = ordersBundle;

		try {
			for (OrderBundle orderBundle : ordersBundle.orderBundles) {
				orderBundle.getOrder_head().setStatus_message(updateOrderStatus(orderBundle,
						ScabooOrderStatusEnum.CONFIRMED, ordersBundle.getCouriers()));
			}
		} catch (Exception ex){
			this.exception("MP_SYS_ERROR", "setOrdersAcceptance", ex);
		}		
		return ret;
	}

	/**
	 * Same loop as setOrdersAcceptance, but sends PAYMENT_RECEIVED for every order.
	 */
	public OrdersBundle setOrdersPayment(SystemBundle systemBundle,
										 OrdersBundle ordersBundle)
			throws Exception {
		OrdersBundle ret = ordersBundle;

		try {
			for (OrderBundle orderBundle : ordersBundle.orderBundles) {
				orderBundle.getOrder_head().setStatus_message(
						updateOrderStatus(orderBundle, ScabooOrderStatusEnum.PAYMENT_RECEIVED, ordersBundle.getCouriers()));
			}
		} catch (Exception ex) {
			this.exception("MP_SYS_ERROR", "setOrdersPayment", ex);
		}
		return ret;
	}

	/**
	 * Same loop, sending SHIPPED. updateOrderStatus adds courier, tracking and per-row tracking
	 * codes when they are present on the order.
	 */
	public OrdersBundle setOrdersShipment(SystemBundle systemBundle,
										  OrdersBundle ordersBundle)
			throws Exception {
		OrdersBundle ret = ordersBundle;

		try {
			for (OrderBundle orderBundle : ordersBundle.orderBundles) {
				orderBundle.getOrder_head().setStatus_message(updateOrderStatus(orderBundle,
						ScabooOrderStatusEnum.SHIPPED, ordersBundle.getCouriers()));
			}
		} catch (Exception ex) {
			this.exception("MP_SYS_ERROR", "setOrdersShipment", ex);
		}		
		return ret;
	}	
	
	/**
	 * Passes a null status, so updateOrderStatus sends no order_status, courier or tracking. The
	 * request carries only the order id and, for reserved orders, the supplier reference.
	 */
	public OrdersBundle setOrdersUpdate(SystemBundle systemBundle,
										OrdersBundle ordersBundle)
			throws Exception {
		OrdersBundle ret = ordersBundle;

		try {
			for (OrderBundle orderBundle : ordersBundle.orderBundles) {
				orderBundle.getOrder_head().setStatus_message(updateOrderStatus(orderBundle,
					null,ordersBundle.getCouriers()));
			}
		} catch (Exception ex) {
			this.exception("MP_SYS_ERROR", "setOrdersUpdate", ex);
		}		
		return ret;
	}	

	/**
	 * Same loop, sending CANCELLED; updateOrderStatus skips courier and per-row tracking for this
	 * status.
	 */
	public OrdersBundle setOrdersCancellation(SystemBundle systemBundle,
											  OrdersBundle ordersBundle)
			throws Exception {
		OrdersBundle ret = ordersBundle;

		try {
			for (OrderBundle orderBundle : ordersBundle.orderBundles) {
				orderBundle.getOrder_head().setStatus_message(updateOrderStatus(orderBundle,
						ScabooOrderStatusEnum.CANCELLED, ordersBundle.getCouriers()));
			}
		} catch (Exception ex) {
			this.exception("MP_SYS_ERROR", "setOrdersCancellation", ex);
		}
		return ret;
	}

	/**
	 * Sends WAITING and, only when the remote call reported no problem, undoes the local payment
	 * state. An accepted order goes back to standby, and the payment date is cleared on the head
	 * and on every row.
	 */
	public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle,
													 OrdersBundle ordersBundle)
			throws Exception {

		OrdersBundle ret = ordersBundle;

		try {
			for (OrderBundle orderBundle : ordersBundle.orderBundles) {
				orderBundle.getOrder_head().setStatus_message(updateOrderStatus(orderBundle,
						ScabooOrderStatusEnum.WAITING, ordersBundle.getCouriers()));
				if (orderBundle.getOrder_head().getStatus_message().isEmpty()) {

					if (orderBundle.getOrder_head().getStatus().equals("accepted"))
						orderBundle.getOrder_head().setStatus("standby");

					orderBundle.getOrder_head().setDate_payment(null);
					for (Order_row order_row : orderBundle.getOrder_rows()) {
						order_row.setDate_payment(null);
					}
				}
			}
		} catch (Exception ex) {
			this.exception("MP_SYS_ERROR", "setOrdersPaymentCancellation", ex);
		}

		return ret;
	}

	/**
	 * Returns the bundle unchanged; no feedback is read from the marketplace.
	 */
	public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle,
												GetFeedbackOrdersBundle ordersBundle)
			throws Exception {

		return ordersBundle;
	}

	/**
	 * Returns an empty list; messages are not read from the marketplace.
	 */
	public List<Shop_message> getMessages(SystemBundle systemBundle,
										  Date fromDate, Date toDate) throws Exception {
		return new ArrayList<Shop_message>();
	}

	/**
	 * Downloads the catalog export once per channel, setting that channel on the shared credential
	 * bundle first because listingsRestInit reads its language. The body is split into records on
	 * "<endrecord>" and into fields on "|". The first record is skipped as the header. Each data
	 * record becomes a ListingBundle whose listing id is its SKU.
	 */
	public ListingsBundle getListings(SystemBundle systemBundle,
                                      List<Channel> channels)
                                    	  throws Exception {
		
		ListingsBundle ret = new ListingsBundle();
		ret.setListingBundles(new ArrayList<>());
		
		for (Channel channel : channels) {
			
			// This mutates the driver's credentialBundle, which listingsRestInit and listing2json
			// read afterwards, so the last channel in the list stays selected when the method
			// returns.
			credentialBundle.setChannel(channel);

			HttpURLConnection conn = listingsRestInit(
					"website/export/index", "GET", true);
			
			// For Italian channels, a 400, 403 or 404 on the language-specific path is retried on
			// the path without a language segment. Other languages go straight to the status check
			// below.
			if (conn.getResponseCode()==403 || conn.getResponseCode()==400 || conn.getResponseCode()==404){
				if (channel.getLang().equalsIgnoreCase("it")){
					conn = listingsRestInit(
						"website/export/index", "GET", false);
				}
			}
			
			if (conn.getResponseCode() != 200){

				this.exception("MP_SYS_ERROR",
						"getListings", MpUtils.getHttpErrorMessage(conn) + "\n" + conn.getURL() 
								+ "\n" + conn.getResponseCode() + "\n" + channel.getLang());
			}
			
			List<String> mpListings = Splitter.on("<endrecord>").splitToList(
					MpUtils.getHttpResponseMessage(conn));

			//skip header
			for (int i=1; i<mpListings.size(); i++) { 			
				
				String record = mpListings.get(i);
				String[] mpFields= Splitter.on("|").splitToList(record).toArray(new String[0]);
				
				// a record with a single field is the end record
				if (mpFields.length != 1) {
					// At least 15 fields are required because indexes 0 to 14 are read below;
					// index 13 is not used.
					if (mpFields.length < 15){
						throw buildMarketplaceException("MP_SYS_ERROR",
							"getListings", "wrong number of fields found " + mpFields.length + ", expected 15. Row " + i 
								+ java.lang.System.lineSeparator() + record);
					}

					ListingBundle listingBundle = new  ListingBundle();
					listingBundle.init();

					Listing listing = listingBundle.getListing();
					Product product = listingBundle.getProduct();						
					Shop_category_map shop_category_map = listingBundle.getShop_category_map();

					// The category path is split on "/" and only its first three levels are kept,
					// so "A/B/C/D" maps to A, B and C.
					String[] categories = mpFields[0].split("\\/");
					if (categories != null && categories.length > 0){
						shop_category_map.setShop_category1(categories[0]);
						if (categories.length > 1) {
							shop_category_map.setShop_category2(categories[1]);
						}
						if (categories.length > 2) {
							shop_category_map.setShop_category3(categories[2]);
						}
					}

					listing.setSku(mpFields[1]);
					listing.setTitle(mpFields[2]);
					listing.setDescription(mpFields[3]);
					product.setUrl_image1(mpFields[4]);
					// Empty numeric fields become 0.0 rather than failing; "12.5" parses to 12.5
					// and "" to 0.0.
					listing.setQuantity(Optional.ofNullable(Strings.emptyToNull(mpFields[5])).
							map(Double::parseDouble).orElse(0.0));
					listing.setPrice(Optional.ofNullable(Strings.emptyToNull(mpFields[6])).
							map(Double::parseDouble).orElse(0.0));
					product.setBrand(mpFields[7]);
					product.setUrl(mpFields[8]);
					product.setMpn(mpFields[9]);
					product.setEan(mpFields[10]);
					listing.setPrice_shipping1(Optional.ofNullable(Strings.emptyToNull(mpFields[11])).
							map(Double::parseDouble).orElse(0.0));
					product.setWeight(Optional.ofNullable(Strings.emptyToNull(mpFields[12])).
							map(Double::parseDouble).orElse(0.0));
					listing.setVariations(mpFields[14]);
					
					listing.setListing_id(listing.getSku());
					listingBundle.setChannel(credentialBundle.getChannel());
					ret.getListingBundles().add(listingBundle);
				}
			}
		}
		return ret;
	}

	/**
	 * Runs getListings for the channel currently set on the credential bundle only.
	 */
	public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {

		List<Channel> channels = new ArrayList<>();
		channels.add(credentialBundle.getChannel());

		return getListings(systemBundle, channels);
	}

	/**
	 * Drives one step of an asynchronous publication that is resumed across calls through the
	 * session string in the SystemBundle. Without a pending report it converts, zips and posts the
	 * listings, then reacts to the server's result. With a pending report it polls the batch
	 * status instead. The updated session is written back only when the retry limit has not been
	 * reached.
	 */
	public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {
		if (simulationMode)
			return setListingsActions_simulation(systemBundle, listingsBundle);

		ListingsBundle ret = listingsBundle;
		ret.setIs_for_channel_only(true);
		ScabooSessionData sessionData = buildDriverSessionData(systemBundle.getAsyncSessionData());
		// Cleared before any work, so if a later step throws, the SystemBundle is left with no
		// session and the next call starts a fresh submission.
		systemBundle.setAsyncSessionData("");

		try {
			if (!sessionData.isWaitingForListingsReport()) {
				JSONArray outArray = new JSONArray();
				ListingsBundle sentListingsBundle = new ListingsBundle();
				sentListingsBundle.setListingBundles(new ArrayList<>());
				for (ListingBundle listingBundle : listingsBundle.getListingBundles()){
					JSONObject outItem = this.listing2json(listingBundle);
					// listing2json returns null for listings it rejected and marks them done
					// itself, so those are neither sent nor added to the sent bundle.
					if (outItem != null){
						this.saveListingPayloadRequest(listingBundle.getListing(), outItem.toString());
						outArray.put(outItem);
						// The order of sentListingsBundle matches the order of outArray, which is
						// what the 1-based error keys in the response refer to.
						sentListingsBundle.getListingBundles().add(listingBundle);
					}
				}

				if (outArray.length() > 0) {
					String tmpFileName = "/tmp/" + this.getName().toLowerCase() +
							"_published_listings." + UUID.randomUUID().toString() + ".txt";

					byte[] zippedBuffer;
					try {
						// The JSON array is pretty-printed with an indent of 4, encoded as UTF-8
						// and zipped under a unique temp file name, so parallel runs do not share
						// a file.
						zippedBuffer = MpZipUtils.zip(tmpFileName, outArray.toString(4).getBytes(StandardCharsets.UTF_8));
					} catch (IOException ioe) {
						throw new UncheckedIOException("Unable to ope zip " + tmpFileName, ioe);
					}

					sessionData.resetBatch();
					JSONObject response = setListingsRest(false, zippedBuffer, sessionData);

					// setListingsRest sets a session status instead of returning a response for
					// throttling or a lost SQL connection, and in that case the response is not
					// examined.
					if (sessionData.getStatus() == null) {
						ResponseStatusEnum res = null;
						try {
							res = ResponseStatusEnum.valueOf(response.getString("result"));
						} catch (NullPointerException ex) {
							throw new MarketplaceException("MP_APP_ERROR",
									this.getClass().getSimpleName() + ".setListingsActions",
									"error from scaboo server: " + response.toString(4));
						}
						switch (res) {
						case success:
							manageListingsPublication(sessionData, sentListingsBundle, response);
							break;
						case error:
							JSONObject jsonErrors = MpUtils.getObjIfSet(response, "errors");
							// With an error result, listings that have an entry in "errors" are
							// marked failed. If any sent listing has no entry, the session is
							// flagged partialErrors.
							if (manageListingsReconciliation(sentListingsBundle, jsonErrors))
								sessionData.changeStatus(RetryStatusEnum.partialErrors);

							break;
						default:
							break;
						}
					}

				} else {
					// Reached when every listing was rejected by listing2json; the message lists
					// their ids.
					throw new MarketplaceException("MP_SYS_ERROR", "No listing to send: (" + listingsBundle.getListingBundles().stream().map(lb -> lb.getListing().getId().toString()).collect(Collectors.joining(",")) + ")");
				}
			} else {
				ret = readSubmitListingsReport(sessionData, listingsBundle);
			}

			// Checked after both branches, so a run that keeps hitting retry statuses stops here
			// with the last status in the message.
			if (checkMaxRetryReached(sessionData.getRetryCounter()))
				throw new MarketplaceException("MP_SYS_ERROR",
						"Max retry reached - Last error: " + sessionData.getStatus().toString());
			else {
				systemBundle.setAsyncSessionData(sessionData.toString());
				return ret;
			}

		} catch (MarketplaceException ex) {
			throw ex;
		}
	}
	
	private String rest2(String endpoint, JSONObject params) throws MarketplaceException {
		return this.rest2(endpoint, params, null,null);
	}

	/**
	 * Connect and socket timeouts come from the driver settings; waiting for a pooled connection
	 * is capped at 60 seconds.
	 */
	private CloseableHttpClient buildHttpClient(HttpClientBuilder httpClientBuilder){
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectionTimeout)
				.setConnectionRequestTimeout(60000)
				.setSocketTimeout(communicationTimeout)
				.build();
		return httpClientBuilder
				.setDefaultRequestConfig(config)
				.build();
	}

	/**
	 * Calls an order-side endpoint with params as URL-encoded query arguments and the token
	 * appended as auth. It returns the body of a 200 response as a string. A non-200 response
	 * whose JSON message maps to a RestErrorEnum throws ScabooRestException carrying that enum.
	 * Any other failure throws MarketplaceException.
	 */
	private String rest2(String endpoint, JSONObject params, JSONObject payload, String _method) throws MarketplaceException {

		String domain = credentialBundle.getCredential().getMerchant_id().replace("http://", "").replace("https://", "").replace("/", "");
		if (domain.startsWith("www.")) {
			domain = domain.substring("www.".length());
		}
		// sUrl never includes the token, so the error messages below, which quote sUrl, do not
		// contain it.
		String sUrl = apiServer + endpoint + "?domain=" + domain;
		
		try {
			if (params != null) {
				// Parameters are appended in JSONObject key order, with each value URL-encoded
				// from its toString.
				for (int i=0; i < params.length(); i++) {
					String paramName = params.names().getString(i);
					sUrl += "&" + paramName + "=" 
							+ URLEncoder.encode(params.get(paramName).toString(), "UTF-8");
				}
			}
		} catch (UnsupportedEncodingException uee) {
			throw buildMarketplaceException("MP_SYS_ERROR", "url encoding", params.toString(), uee);
		}

		String ret = null;
		try {

			HttpClientBuilder httpClientBuilder = HttpClients.custom();

			final String url = sUrl + "&" 
					+ "auth=" + credentialBundle.getCredential().getToken();

			// Redirects are not followed, so a 3xx counts as a non-200 response and is handled as
			// an error below.
			try(CloseableHttpClient httpclient = buildHttpClient(httpClientBuilder.disableRedirectHandling())) {
				final String method;
				// An explicit method wins. Otherwise a call with no payload is a GET and a call
				// with a payload is a POST. An empty payload object still makes a POST, just with
				// no body.
				if (_method != null)
					method = _method.toUpperCase();
				else {
					if (payload == null)
						method = "GET";
					else method = "POST";
				}
				final HttpUriRequest request;
				if (method.equals("GET"))
					request = new HttpGet(url);
				else if (method.equals("PUT")) {
					HttpPut httpPut = new HttpPut(url);
					if (payload != null) {
						if (payload.length() > 0) {
							byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
							httpPut.setEntity(new ByteArrayEntity(postData));
						}
					}
					request = httpPut;
				} else if (method.toUpperCase().equals("POST")){
					HttpPost httpPost = new HttpPost(url);
					if (payload != null) {
						if (payload.length() > 0) {
							byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
							httpPost.setEntity(new ByteArrayEntity(postData));
						}
					}
					request = httpPost;
				} else throw new IllegalArgumentException("Method " + method + " not supported");
				try(CloseableHttpResponse response = httpclient.execute(request);) {
					if (response.getStatusLine().getStatusCode() != 200) {
						SrHttpError srError = buildSrHttpError((HttpRequestBase) request, response);	
						final RestErrorEnum enumError;
						// A body that is not JSON, or a status code that HttpStatus does not know,
						// lands in the RuntimeException branch and becomes a generic MP_SYS_ERROR
						// containing the formatted error body.
						try {
							JSONObject jsonResponse = new JSONObject(srError.getResponse());
							String errorMessage = MpUtils.getStringIfSet(jsonResponse, "message");
							HttpStatus responseCode = HttpStatus.valueOf(response.getStatusLine().getStatusCode());
							enumError = RestErrorEnum.fromParams(responseCode, errorMessage);
						} catch (RuntimeException re){
							String myTrace = "\n" + method + "  " + sUrl + "\n"
									+ (params == null ? "null":params.toString(4));
							throw this.buildMarketplaceException("MP_SYS_ERROR", "rest",
									"\n" + srError.printAsHttpErrorMessage(fxFormatErrors) + myTrace);
						}
						// A typed exception lets callers such as updateOrderStatus tell known
						// marketplace replies, like an unchanged status, apart from real failures.
						if (enumError != null)
							throw new ScabooRestException(enumError);
						else {
							String myTrace = "\n" + method + "  " + sUrl + "\n"
									+ (params == null ? "null":params.toString(4));
							throw this.buildMarketplaceException("MP_SYS_ERROR", "rest",
									"\n" + srError.printAsHttpErrorMessage(fxFormatErrors) + myTrace);

						}
					}
					ret = getHttpResponseContentAsString(response);
				}
			}
		} catch (MalformedURLException e) {
			throw this.buildMarketplaceException("MP_SYS_ERROR", 
					"url malformed (auth param is not logged)", sUrl, e);
		} catch (IOException e) {
			throw this.buildMarketplaceException("MP_SYS_ERROR", 
					"IO exception", sUrl, e);
		}


		return ret;
	}

	/**
	 * Reads the whole response body as UTF-8 and closes the entity stream.
	 */
	private String getHttpResponseContentAsString(CloseableHttpResponse httpResponse) throws UnsupportedOperationException, IOException {


		try (InputStream is = httpResponse.getEntity().getContent();) {

			return CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
		}
	}

	/**
	 * Snapshots the request URL, method, status line, all headers (repeated names are grouped into
	 * lists) and the body into an SrHttpError. A body that cannot be read is replaced by a text
	 * describing the IOException.
	 */
	private SrHttpError buildSrHttpError(HttpRequestBase requestBase, CloseableHttpResponse httpResponse) {
		String url = requestBase.getURI().toString();
		String requestMethod = requestBase.getMethod();
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		String responseMessage = httpResponse.getStatusLine().getReasonPhrase();
		Map<String, List<String>> headerFields = new HashMap<>();
		for (Header header : httpResponse.getAllHeaders()) {
			List<String> values = headerFields.computeIfAbsent(header.getName(), (String k) -> new ArrayList<>());
			values.add(header.getValue());
		}
		String response;
		try (InputStream is = httpResponse.getEntity().getContent();) {
			System.out.println(httpResponse.getEntity().getContentEncoding());
			response = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));

		} catch (IOException e) {
			logger.error("error during read of error stream", e);
			response = "Unable to load response cause " + e.getMessage() + ": " + Throwables.getStackTraceAsString(e);
		}

		return new SrHttpError(url, requestMethod, responseCode, responseMessage, headerFields, response);
	}
	
	/**
	 * Posts the zipped listing payload to the catalog endpoint. A 200 returns the parsed JSON. A
	 * 403 returns the error JSON unless its message maps to a fatal enum. Some 400 messages are
	 * turned into session retry statuses, with null returned. Every other status throws
	 * MarketplaceException.
	 */
	private JSONObject setListingsRest(Boolean isInLoop, byte[] zippedBuffer, ScabooSessionData sessionData){
		try {			

			HttpURLConnection conn = listingsRestInit("catalog/list/index", "POST");
			
	        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
	        wr.write(zippedBuffer, 0, zippedBuffer.length);
		
			HttpStatus responseCode = HttpStatus.valueOf(conn.getResponseCode());
			if (responseCode == HttpStatus.OK) {
				return new JSONObject(MpUtils.getHttpResponseMessage(conn));
			} else if (responseCode == HttpStatus.FORBIDDEN) {
				JSONObject res = new JSONObject(MpUtils.getHttpResponseError(conn));
				// A 403 is expected to carry result "error"; anything else is treated as an
				// unexpected reply.
				if (!res.getString("result").equalsIgnoreCase("error")) {
					throw new MarketplaceException("MP_SYS_ERROR", this.getClass().
							getSimpleName() + ".setListingsRest", "Received 403 response but result != 'error': " + res.toString());

				}
				String errorMessage = MpUtils.getStringIfSet(res, "message");

				RestErrorEnum responseErrorEnum = RestErrorEnum.fromParams(responseCode, errorMessage);

				// A 403 whose message maps to no known error is returned to the caller, which will
				// then read its result field.
				if (responseErrorEnum == null) {
					//do nothing: false positive
				} else switch (responseErrorEnum) {
					case ALREADY_SUSPENDED:
					case AUTHORIZATION_NOT_VALID:
						throw new MarketplaceException("MP_SYS_ERROR", this.getClass().
							getSimpleName() + ".setListingsRest", "Received 403 response with message " + errorMessage);
					default:
						break;
				}
				return res;


			} else {

				String errorMessage = MpUtils.getHttpErrorMessage(conn);
				logger.warn("error HTTP {} during setListingsRest: {}", conn.getResponseCode(), errorMessage);

				// When the service does not know the merchant, the catalog API is activated and
				// the upload is repeated once. isInLoop is true on the repeat, so a second
				// identical failure falls through and throws.
				if (!isInLoop && responseCode == HttpStatus.BAD_REQUEST &&
						errorMessage.toLowerCase().contains("error") && errorMessage.toLowerCase().contains("can't define the merchant_code")) {

					this.activateListingsRest();
					return setListingsRest(true, zippedBuffer, sessionData);
				} else if (responseCode == HttpStatus.BAD_REQUEST && errorMessage.toLowerCase().contains("error")) {
					// Quota and database outages are reported through the session status instead
					// of an exception, so setListingsActions skips reading a response and the
					// caller can retry later.
					if (errorMessage.toLowerCase().contains("hourly request quota exceeded")){
						sessionData.changeStatus(RetryStatusEnum.throttling);
						return null;
					} else if (errorMessage.toLowerCase().contains("could not connect to mysql")) {
						sessionData.changeStatus(RetryStatusEnum.sqlConnectionLost);
						return null;
					}
				} else if (responseCode == HttpStatus.SERVICE_UNAVAILABLE || responseCode == HttpStatus.INTERNAL_SERVER_ERROR){
					throw new MarketplaceException("MP_SYS_ERROR", this.getClass().
							getSimpleName() + ".setListingsRest", "Received " + responseCode.value() + " response with message " + errorMessage);
				}

				throw new MarketplaceException("MP_SYS_ERROR",
						this.getClass().getSimpleName() + ".setListingsRest", errorMessage);
			}

		} catch (IOException ioe) {
			throw new MarketplaceException("MP_SYS_ERROR",
					this.getClass().getSimpleName() + ".setListingsRest", "Received IOException ", ioe);
		} catch (RuntimeException ex){
			throw ex;
		}
	}

	/**
	 * Recognises the hourly quota reply: status 400 with a message containing both "error" and the
	 * quota text, compared case-insensitively.
	 */
	private boolean checkThrottlingCondition(int errorCode, String errorMessage) {
		if (errorCode == 400 && errorMessage.toLowerCase().contains("error") && errorMessage.toLowerCase().contains("hourly request quota exceeded"))
			return true;
		else return false;
	}
	
	/**
	 * Polls the status of the batch whose id was stored in the session at submission. It turns the
	 * answer into final listing states or into a session status for the next poll. Errors that
	 * persist past the 12-hour window either force the listings to done, when the last status was
	 * pending, or throw.
	 */
	private ListingsBundle readSubmitListingsReport(ScabooSessionData sessionData, ListingsBundle listingsBundle){

		ListingsBundle ret = listingsBundle;
		Integer requestId = sessionData.getRequestId();
		// The previous status is kept before resetStatus because several branches below act
		// differently when the last poll ended as pending.
		RetryStatusEnum lastStatus = sessionData.getStatus();
		sessionData.resetStatus();
		List<ListingBundle> listingBundles = listingsBundle.getListingBundles();
		try {
			
			String sUrl = listingsApiServer + "/catalog/list/status"; 
			String domain = credentialBundle.getCredential().getMerchant_id().
					replace("http://", "").replace("https://", "").replace("/", "");
			
			if (domain.substring(0, 4).equalsIgnoreCase("www.")){
				domain = domain.substring(4);
			}
			
			JSONObject queryParams = new JSONObject();
			queryParams.put("domain", domain);
			queryParams.put("auth", credentialBundle.getCredential().getToken());
			queryParams.put("batch_id", requestId.toString());
			ProtocolSettings settings = new ProtocolSettings(sUrl, "GET");
			settings.setQueryParams(queryParams);
			settings.setConnectTimeout(this.connectionTimeout);
			settings.setReadTimeout(this.communicationTimeout);

			HttpURLConnection conn = CommonUtils.initHTTPConnection(settings);
			
			HttpStatus responseCode = HttpStatus.valueOf(conn.getResponseCode());
			
			if (HttpStatus.OK.equals(responseCode)) {
				JSONObject response = new JSONObject(MpUtils.getHttpResponseMessage(conn));

				if (!response.getString("result").equalsIgnoreCase("success")) {
					String errors = response.getString("errors");
					// When the product limit is exceeded, only the listings being inserted get an
					// error message. They are removed from the bundle list so that the status
					// handling below, including marking done, applies only to the updates and
					// deletions left.
					if (errors.contains("product_limit") && errors.contains("limit exceeded")) {
						//too much listings has been pushed
						Predicate<? super ListingBundle> insertingListingPredicate = (Predicate<ListingBundle>) listingBundle -> "insert".equals(listingBundle.getListing().getAction());
						listingBundles.stream().filter(insertingListingPredicate).map(ListingBundle::getListing).forEach(listing -> {
							listing.setMessage_content("superamento limiti di pubblicazione offerte");
							listing.setMessage_class("error");
							listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
							this.saveListingPayloadResponse(listing, response.toString());
						});
						listingBundles.removeIf(insertingListingPredicate);

					} else
						throw new MarketplaceException("MP_SYS_ERROR", this.getClass().
								getSimpleName() + ".readSubmitListingsReport", response.getString("message"));
				}
				// The full status response is stored as the payload response of every listing
				// still in the batch.
				listingBundles.forEach(lb -> this.saveListingPayloadResponse(lb.getListing(), response.toString()));

				ListingsReportStatusEnum reportStatus = ListingsReportStatusEnum.valueOf(response.getString("status"));

				switch (reportStatus) {
					case waiting:
					case processing:
						// A batch still queued or processing after 12 hours from the first error
						// timestamp is given up on. Its listings are marked done with a warning
						// instead of being polled forever.
						if (this.checkListingsErrorTimeout(sessionData.getFirstError())) {
							//simply willn't be managed until a new publication for these listings
							sessionData.clear();
							this.forceListingsPublished(listingBundles);
							return ret;
						} else {
							// The error clock restarts when there is none yet, or when the
							// previous poll was not already pending, so only an unbroken run of
							// pending polls counts toward the 12 hours.
							if (sessionData.getFirstError() == null || !RetryStatusEnum.pending.equals(lastStatus))
								sessionData.resetFirstError();
							sessionData.changeStatus(RetryStatusEnum.pending);
							sessionData.setLastErrorCode(reportStatus.toString());
							return ret;
						}
					case success:
					case archived:
						sessionData.clear();
						String source = MpUtils.getStringIfSet(response, "source");
						// On success the session is cleared and every listing is marked done. Its
						// listing id becomes its SKU and its URL is a store search link for that
						// SKU.
						for (ListingBundle listingBundle : listingBundles){
							Listing listing = listingBundle.getListing();
							listing.setStatus("done");
							listing.setListing_id(listing.getSku());
							setListingUrl(listingBundle, source);
						}
						return ret;
					case error:
						JSONArray jsonErrors = MpUtils.getArrayIfSet(response, "errors");
						String strErrors = jsonErrors.toString();
						// These two error texts mark states the next call can act on through the
						// session status; any other error in the report throws.
						if (strErrors.toLowerCase().contains("batch not processed")) {
							sessionData.changeStatus(RetryStatusEnum.batchNotProcessed);
							return ret;
						} else if (strErrors.toLowerCase().contains("payload not found")) {
							sessionData.changeStatus(RetryStatusEnum.payloadNotFound);
							return ret;
						} else
							throw new MarketplaceException("MP_SYS_ERROR",
								this.getClass().getSimpleName() + ".readSubmitListingsReport",
								"Request status='error': " + response.toString());
					default:
						return ret;
				}
			} else if (responseCode.is4xxClientError() || responseCode.is5xxServerError()) {

				String errorMessage = MpUtils.getHttpErrorMessage(conn);
				logger.warn("error HTTP {} during readSubmitListingsReport: {}", conn.getResponseCode(), errorMessage);

				// Within the 12-hour window an HTTP error does not fail the run. A previous
				// pending status is kept. Otherwise the error is classified as throttling or a
				// generic HTTP error, and the status code is saved for diagnostics.
				if (!checkListingsErrorTimeout(sessionData.getFirstError())) {
					if (sessionData.getFirstError() == null)
						sessionData.resetFirstError();
					if (!RetryStatusEnum.pending.equals(lastStatus)) {
						if (checkThrottlingCondition(conn.getResponseCode(), errorMessage))
							sessionData.changeStatus(RetryStatusEnum.throttling);
						else sessionData.changeStatus(RetryStatusEnum.httpError);
					} else {
						sessionData.changeStatus(lastStatus);
					}
					sessionData.setLastErrorCode(responseCode.toString());
					return ret;
				} else {
					if (RetryStatusEnum.pending.equals(lastStatus)) {
						sessionData.clear();
						this.forceListingsPublished(listingBundles);
						return ret;
					}
					throw new MarketplaceException("MP_SYS_ERROR", this.getClass().
							getSimpleName() + ".readSubmitListingsReport", "Request timeout: error status not recovered");
				}
			} else {
				throw new MarketplaceException("MP_SYS_ERROR", this.getClass().
						getSimpleName() + ".readSubmitListingsReport", MpUtils.getHttpErrorMessage(conn));
			}

		} catch (java.io.IOException ioe) {
			logger.warn("IOEexception:", ioe);
			
			// An IOException follows the same timeout rules as an HTTP error. Within the window it
			// is recorded as socketError, unless the last status was pending, which is kept.
			if (checkListingsErrorTimeout(sessionData.getFirstError())) {
				if (RetryStatusEnum.pending.equals(lastStatus)) {
					sessionData.clear();
					this.forceListingsPublished(listingBundles);
					return ret;
				}
				throw new MarketplaceException("MP_SYS_ERROR", this.getClass().
						getSimpleName() + ".readSubmitListingsReport", "Request timeout: error status not recovered");
			} else {
				if (sessionData.getFirstError() == null)
					sessionData.resetFirstError();
				sessionData.changeStatus(RetryStatusEnum.pending.equals(lastStatus) ? 
					lastStatus : RetryStatusEnum.socketError);
				sessionData.setLastErrorCode("readSubmitListingsReport: " + 
					ioe.getClass().getSimpleName());
				return ret;
			}

		} catch (MarketplaceException ex) {
			throw ex;
		}
	}

	/**
	 * Marks every listing done with its SKU as listing id and a post-send warning, for listings
	 * whose publication could not be confirmed in time; returns the same list.
	 */
	private List<ListingBundle> forceListingsPublished(List<ListingBundle> listingsBundle) {

		for (ListingBundle listingBundle : listingsBundle) {
			Listing listing = listingBundle.getListing();
			listing.setStatus("done"); //don't try again
			listing.setListing_id(listing.getSku()); //listing is expected to be published
			listing.setMessage_code(MP_LISTING_ERROR_POST_SEND);
			listing.setMessage_class("warning");

			listing.setMessage_content("Impossible generate url listing. Request timeout: status PROCESSING lasted too long");
		}

		return listingsBundle;
	}

	/**
	 * True only when start, an epoch-millisecond timestamp, lies more than 12 hours in the past;
	 * null means no error has been recorded yet and yields false.
	 */
	private boolean checkListingsErrorTimeout(Long start) {
		boolean ret = false;

		if (start != null) {
			Instant startTime = new java.util.Date(start).toInstant();
			Instant stopTime = Instant.now();

			if (Duration.between(startTime, stopTime).compareTo(Duration.ofHours(12)) > 0) {
				ret = true;
			}
		}

		return ret;
	}

	private boolean checkMaxRetryReached(Integer retryCounter) {
		boolean ret = false;

		if (retryCounter != null)
			if (retryCounter >= MAX_RETRY_ALLOWED)
				ret = true;

		return ret;
	}

	/**
	 * Handles a successful upload. The batch id is stored in the session for later polling.
	 * Per-listing errors are keyed by 1-based position in the sent order. With three listings and
	 * errors {"2": ...}, only the second is marked failed. When payload saving is on, the others
	 * have the batch id and request time written into their driver data.
	 */
	private void manageListingsPublication(ScabooSessionData sessionData, ListingsBundle listingsBundle, JSONObject response) {
		Integer batchId = MpUtils.getIntIfSet(response, "batch_id");
		// getIntIfSet is unboxed here, so a response without a positive batch_id is rejected as
		// invalid.
		if (batchId > 0) {

			sessionData.setRequestId(batchId);

			JSONObject jsonErrors = MpUtils.getObjIfSet(response, "errors");
			Map<String, Map> mapResults;
			try {
				mapResults = new ObjectMapper().readValue(jsonErrors.toString(), HashMap.class);
			} catch (JsonProcessingException e) {
				throw new RuntimeException("unable to read jsonErrors as HashMap: " + jsonErrors.toString(), e);
			}

			Integer cntr = 1;
			for (ListingBundle lb : listingsBundle.getListingBundles()) {
				Listing listing = lb.getListing();
				String key = cntr.toString();
				if (mapResults != null && mapResults.containsKey(key))
					this.setListingError(listing, mapResults.get(key));
				else {
					if (saveListingPayload) {
						ListingDriverData driver_data = this.getDriverData(listing);
						driver_data.set(ListingDriverData.Property.REQUESTID, batchId.toString());
						driver_data.set(ListingDriverData.Property.REQUEST_DATE, DateTimeFormatter.ISO_DATE_TIME.
								format(LocalDateTime.now()));
						updateDriverData(listing, driver_data);
					}
				}
				cntr++;
			}
		} else {
			throw new MarketplaceException("MP_SYS_ERROR",
					"received invalid batch id: " + response.toString());
		}
	}
	
	//@Return true if some listing is not reported in the results
	private boolean manageListingsReconciliation(ListingsBundle listingsBundle, JSONObject results) {
		boolean partialErrors = false;
		Map<String, Map> mapResults;
		try {
			mapResults = new ObjectMapper().readValue(results.toString(), HashMap.class);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("unable to read jsonErrors as HashMap: " + results.toString(), e);
		}
		Integer cntr = 1;
		for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
			Listing listing = listingBundle.getListing();
			String key = cntr.toString();
			if (mapResults != null && mapResults.containsKey(key))
				this.setListingError(listing, mapResults.get(key));
			else {
				partialErrors = true;
			}
			cntr++;
		}
		
		return partialErrors;
	}
	
	/**
	 * Marks the listing done and flattens its error map into "field:message" pairs joined by "|".
	 * For example, {price: bad, ean: short} becomes "price:bad|ean:short". An entry without an
	 * errors map still records a generic error text.
	 */
	private void setListingError(Listing listing, Map<String, Map> map) {
		listing.setStatus("done"); //don't try again		
		if (map.containsKey("errors")) {
			Map<String, String> errors = map.get("errors");
			
			String errorMsg = errors.entrySet()
					.stream().map(entry -> entry.getKey() + ":" + entry.getValue())
					.collect(Collectors.joining("|"));

			this.addErrorMsgToListing(listing, MP_LISTING_ERROR_POST_SEND, errorMsg);
			this.saveListingPayloadResponse(listing, errorMsg);
		} else {
			this.addErrorMsgToListing(listing, MP_LISTING_ERROR_POST_SEND, "reported as in error but not errors found");
		}
	}

	/**
	 * Null arguments raise MP_APP_ERROR naming which ones were null. Otherwise the message is
	 * added as "fatal" for listings being inserted and as "error" for any other action.
	 */
	private void addErrorMsgToListing(Listing listing, String errorCode, String errorMsg){
		if (listing == null || errorCode == null || errorMsg == null){
			String myErrorMsg = "listing: " + (listing == null ? "null":listing.getSku()) + 
					", errorCode: " + (errorCode == null ? "null":errorCode) 
					+ ", errorMsg: " + (errorMsg == null ? "null":errorMsg);
			
			throw new MarketplaceException("MP_APP_ERROR", 
				this.getClass().getSimpleName() + ".addErrorMsgToListing", myErrorMsg);
		} else {
			this.addMsgToListing(listing, errorCode, errorMsg, 
				listing.getAction().equals("insert") ? "fatal" : "error");
		}
	}

	/**
	 * Appends "code content" to the existing message content on a new line, so several messages
	 * collect on one listing. Code and class are overwritten with the latest values.
	 */
	private void addMsgToListing(Listing listing, 
		String messageCode, String messageContent, String messageClass){

		String prev = listing.getMessage_content();
		String sep = prev.isEmpty() ? "":"\n";
        listing.setMessage_content(prev + sep + messageCode + " " + messageContent);
        listing.setMessage_code(messageCode);
        listing.setMessage_class(messageClass);
	}
	
	
	/**
	 * Posts an empty body to the catalog activate endpoint with the channel language in the path.
	 * Both a non-200 status and a result other than success throw.
	 */
	private void activateListingsRest() throws java.io.IOException{
		HttpURLConnection conn = listingsRestInit("catalog/list/activate", "POST", true);
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.close();

		if (conn.getResponseCode() != 200) {
			throw new MarketplaceException("MP_SYS_ERROR", 
					this.getClass().getSimpleName() + ".activateListingsRest", MpUtils.getHttpErrorMessage(conn));

		} else {
			
			JSONObject response = new JSONObject(MpUtils.getHttpResponseMessage(conn));
			if (!response.getString("result").equalsIgnoreCase("success"))
				throw new MarketplaceException("MP_SYS_ERROR",
						this.getClass().getSimpleName() + ".activateListingsRest", response.getString("message"));

		}
	}

	private HttpURLConnection listingsRestInit(String endpoint, String method) throws java.io.IOException {
		return this.listingsRestInit(endpoint, method, false);
	}			

	/**
	 * Builds the catalog URL as base/endpoint/domain[/language]/token, opens it, and applies the
	 * driver timeouts. Output is enabled and redirects are not followed. The connection is
	 * returned unopened, so callers decide when to write and read.
	 */
	private HttpURLConnection listingsRestInit(String endpoint, String method, Boolean useLanguage) throws java.io.IOException {
		String sUrl = listingsApiServer + "/" + endpoint;
		String domain = credentialBundle.getCredential().getMerchant_id().replace("http://", "").replace("https://", "").replace("/", "");

		if (domain.substring(0, 4).equalsIgnoreCase("www.")) {
			domain = domain.substring(4);
		}

		sUrl += "/" + domain + "/"
				+ (useLanguage ? credentialBundle.getChannel().getLang().toLowerCase() + "/":"")
				+ credentialBundle.getCredential().getToken();

		URL url = new URL(sUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setConnectTimeout(this.connectionTimeout);
		conn.setReadTimeout(this.communicationTimeout);
		conn.setRequestMethod(method);
		conn.setUseCaches(false);

		conn.setDoOutput(true);
		conn.setInstanceFollowRedirects(false);

		return conn;
	}

    /**
     * Looks a column up through the position table from matchOrderColumns. A column missing from
     * the header (-1), or a row shorter than its index, yields "" instead of failing.
     */
    private <T extends Enum<T>> String getOrderFieldValue(
			String[] scabooFields, int[] headerPosition, T column) {
		int pos = headerPosition[column.ordinal()];
        if (pos >= 0 && pos < scabooFields.length) {
			return scabooFields[pos];
		}
		return "";
	}

	/**
	 * Parses the column with the export date format. A missing column yields null, while a value
	 * in the wrong format, including an empty one, throws with the field and value in the message.
	 */
	private ZonedDateTime getOrderFieldValueAsZonedDateTime(
			String[] scabooFields, int[] headerPosition, OrderHeadColumnEnum column) {
		int pos = headerPosition[column.ordinal()];
		if (pos >= 0 && pos < scabooFields.length) {
			String res = scabooFields[pos];
			try {
				return _feed_fld2ZonedDateTimeAt_AtZoneRome(res);
			} catch (RuntimeException re){
				throw new RuntimeException("Unable to convert field " + column +
						" with value " + res + " to ZonedDateTime with format " + feed_formatter, re);
			}
		}
		return null;
	}

	/**
	 * Parses the column with the JSON date format. Blank values give null through
	 * json_fld2ZonedDateTime_AtZoneRome, so unshipped or unpaid orders get a null date.
	 */
	private ZonedDateTime getJsonFieldValueAsZonedDateTime(
			String[] scabooFields, int[] headerPosition, OrderHeadColumnEnum column) {
		int pos = headerPosition[column.ordinal()];
		if (pos >= 0 && pos < scabooFields.length) {
			String res = scabooFields[pos];
			try {
				return json_fld2ZonedDateTime_AtZoneRome(res);
			} catch (RuntimeException re){
				throw new RuntimeException("Unable to convert field " + column +
						" with value " + res + " to ZonedDateTime with format " + feed_formatter, re);
			}
		}
		return null;
	}

	/**
	 * Copies one orders-export row onto the head. Address fields go to the billing or the delivery
	 * (_dd) set depending on address_type, so two rows of the same order fill both. Fields outside
	 * those two blocks are written on every call, so the last row processed decides them.
	 */
	private void fillOrderHead(Order_head srOrderHead, String[] scabooFields, int[] headerPosition) {

		srOrderHead.setCode(fld2str(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.order_id)));
		srOrderHead.setBuyer_email(MpUtils.getEmailIfValid(fld2str(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.user_email))));

		String addressType = fld2lower(getOrderFieldValue(
				scabooFields, headerPosition, OrderHeadColumnEnum.address_type));
		String firstName =
				fld2capital(getOrderFieldValue(scabooFields, headerPosition, OrderHeadColumnEnum.first_name));
		String lastName =
				fld2capital(getOrderFieldValue(scabooFields, headerPosition, OrderHeadColumnEnum.last_name));
		String company =
				fld2capital(getOrderFieldValue(scabooFields, headerPosition, OrderHeadColumnEnum.company));

		// A first name equal to the last name, such as both empty or both the company name, is
		// treated as no personal name.
		if (lastName.equals(firstName)) {
			lastName = "";
			firstName = "";
		}

		// For a billing row, a company becomes the buyer name and the person goes to reference 1.
		// Without a company, the person's name is the buyer name.
		if (addressType.equals("billing address")) {
			if (company.isBlank()) {
				srOrderHead.setBuyer_name(fld2str("%s %s".formatted(firstName, lastName)));
			} else {
				srOrderHead.setBuyer_name(company);
				srOrderHead.setReference_1(fld2str("%s %s".formatted(firstName, lastName)));
			}

			srOrderHead.setBuyer_address1(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.address_1)));
			srOrderHead.setBuyer_address2(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.address_2)));
			srOrderHead.setBuyer_zip(fld2upper(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.zip)));
			srOrderHead.setBuyer_city(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.city)));
			srOrderHead.setBuyer_province(fld2upper(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.state)));
			srOrderHead.setBuyer_country(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.country_name)));

			srOrderHead.setBuyer_phone(fld2lower(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.phone_1)));
			srOrderHead.setBuyer_mobile(fld2lower(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.phone_2)));
			srOrderHead.setBuyer_pec(fld2lower(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.pec)));
			srOrderHead.setBuyer_invoice_ecode(fld2lower(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.codice_destinatario)));
		}

		if (addressType.equals("shipping address")) {
			// For a shipping row the rule is reversed: a person's name goes first and the company
			// to reference 2. Only when the first name is blank does the company become the
			// delivery name.
			if (!firstName.isBlank()) {
				srOrderHead.setBuyer_name_dd(fld2str("%s %s".formatted(firstName, lastName)));
				srOrderHead.setReference_2(company);
			} else {
				srOrderHead.setBuyer_name_dd(company);
				srOrderHead.setReference_2(fld2str("%s %s".formatted(firstName, lastName)));
			}

			srOrderHead.setBuyer_address1_dd(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.address_1)));
			srOrderHead.setBuyer_address2_dd(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.address_2)));
			srOrderHead.setBuyer_zip_dd(fld2upper(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.zip)));
			srOrderHead.setBuyer_city_dd(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.city)));
			srOrderHead.setBuyer_province_dd(fld2upper(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.state)));
			srOrderHead.setBuyer_country_dd(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.country_name)));

			srOrderHead.setBuyer_phone_dd(fld2lower(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.phone_1)));
			srOrderHead.setBuyer_mobile_dd(fld2lower(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.phone_2)));
		}

		srOrderHead.setBuyer_fiscal_code(fld2upper(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.extra_field_2)));
		srOrderHead.setBuyer_vat(fld2upper(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.extra_field_1)));

		ZonedDateTime date_order = getOrderFieldValueAsZonedDateTime(scabooFields, headerPosition,
				OrderHeadColumnEnum.cdate);
		srOrderHead.setDate_order(fld2dateToSystemDefaultZone(date_order));

		srOrderHead.setPrice(fld2dbl(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.order_total)));

		// Shipping price includes its tax: 8.20 shipping plus 1.80 shipping tax is stored as
		// 10.00.
		srOrderHead.setShipping_price(
				fld2dbl(getOrderFieldValue(
					scabooFields, headerPosition, OrderHeadColumnEnum.order_shipping)) +
				fld2dbl(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.order_shipping_tax)));

		String strPaymentMethod = getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.payment_method_name);
		srOrderHead.setPayment_code(fld2capital(strPaymentMethod));

		String reservation = getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.supplier_reservation);

		if (StringUtils.isNotBlank(reservation))
			srOrderHead.setReservation(Order_head.RESERVATION.valueOf(fld2int(reservation)));

		String paymentStatus = fld2upper(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.order_status));
		ScabooOrderStatusEnum status = ScabooOrderStatusEnum.fromCode(paymentStatus);
		if (status != null) {
			srOrderHead.setStatus(status.getOrder_head_status());
		}
		// Compares the head's status after mapping; an unknown order_status code leaves the
		// existing status, which is then checked here.
		if (srOrderHead.getStatus().equals("standby") && standbyToAccepted){
			srOrderHead.setStatus("accepted");
		}
		
		srOrderHead.setShipping_insurance_price(0.0);
		srOrderHead.setMarketplace_country(credentialBundle.channel.getCountry());

		String[] shippingElems = getOrderFieldValue(scabooFields, headerPosition,
											OrderHeadColumnEnum.ship_method_id)
				.split("\\|");

		// The shipping code is taken from ship_method_id only while the head has none or "0", so
		// the first usable row wins. "a|b|c" gives "c", while "a|b" gives "a".
		if (srOrderHead.getShipping_code().isEmpty() || srOrderHead.getShipping_code().equals("0")) {
			if (shippingElems.length >= 3) { //part after 2nd pipe
				srOrderHead.setShipping_code(fld2lower(shippingElems[2]));
			} else {
				srOrderHead.setShipping_code(fld2lower(shippingElems[0]));
			}
		}

		srOrderHead.setBuyer_checkout_message(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.comment));
		srOrderHead.setTracking(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.tracking_code));
		srOrderHead.setCourier_code(getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.courier_id));
		
		srOrderHead.setTotal_tax(fld2dbl(getOrderFieldValue(scabooFields, headerPosition,
					OrderHeadColumnEnum.order_tax)));

		String tracking_url = getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.tracking_url);
		if (StringUtils.isNotBlank(tracking_url)) {
			srOrderHead.putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, tracking_url);
		}
		
		List<String> paymentNote = new ArrayList<>();

		String value = getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.coupon_code);
		if (StringUtils.isNotBlank(value)) {
			paymentNote.add("coupon code:" + value);
		}
		value = getOrderFieldValue(scabooFields, headerPosition,
				OrderHeadColumnEnum.coupon_discount);
		if (StringUtils.isNotBlank(value)) {
			paymentNote.add("coupon discount:" + value);
		}

		// Coupon code and discount, when present, are joined one per line into the payment note.
		srOrderHead.setPayment_note(paymentNote.stream()
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.joining("\n")));
	
		ZonedDateTime date = getJsonFieldValueAsZonedDateTime(scabooFields, headerPosition,
				OrderHeadColumnEnum.date_shipped);
		srOrderHead.setDate_shipping(fld2dateToSystemDefaultZone(date));

		date = getJsonFieldValueAsZonedDateTime(scabooFields, headerPosition,
				OrderHeadColumnEnum.date_paid);
		srOrderHead.setDate_payment(fld2dateToSystemDefaultZone(date));
	}
	
	/**
	 * Turns one order-items row into an Order_row appended to the bundle, creating the row list on
	 * first use. The head's supplier code is overwritten by each row. The currency is taken from
	 * the first row that has one.
	 */
	private void fillOrderRow(OrderBundle orderBundle, String[] scabooFields, int[] headerPosition) {
		if (orderBundle.order_rows == null){
			orderBundle.order_rows = new ArrayList<Order_row>();
		}

		String product_sku = fld2upper(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.product_sku));
		String option_sku = fld2upper(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.option_sku));

		Order_row srOrderRow = new Order_row();
		srOrderRow.setPrice(fld2dbl(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.product_final_price)));
		// The transaction id joins order and item ids, e.g. order 77 item 5 gives "77-5". The item
		// id is also stored as product id, which updateOrderStatus sends back as order_item_id.
		srOrderRow.setTransaction_id(fld2str(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.order_id)) +
				 "-" + fld2str(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.order_item_id)));
		srOrderRow.setProduct_id(fld2str(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.order_item_id)));
		srOrderRow.setQuantity(fld2int(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.product_quantity)));
		//shipping price is in order head
		srOrderRow.setShipping_price(0.0);

		// A variant SKU, when present, is the row's SKU and the product SKU becomes its parent;
		// otherwise the product SKU is used.
		if (!option_sku.equals("")) {
			srOrderRow.setSku(option_sku);
			srOrderRow.setSku_parent(product_sku);
		} else srOrderRow.setSku(product_sku);
		
		srOrderRow.setTitle(fld2capital(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.product_name)));
		try {
			orderBundle.order_head.setSupplier_code(fld2str(getOrderFieldValue(scabooFields, headerPosition,
					OrderRowColumnEnum.merchant)));
		} catch (Exception e) {

		}

		if (orderBundle.getOrder_head().getCurrency().isEmpty()) {
			if (!fld2str(getOrderFieldValue(scabooFields, headerPosition,
					OrderRowColumnEnum.order_item_currency)).isEmpty()) {
				orderBundle.getOrder_head().setCurrency(fld2str(getOrderFieldValue(scabooFields, headerPosition,
						OrderRowColumnEnum.order_item_currency)));
			}
		}

		srOrderRow.setProduct_tax(fld2dbl(getOrderFieldValue(scabooFields, headerPosition,
				OrderRowColumnEnum.tax)));
		
		// A product_reverse of 1 marks the row as without VAT. A value that does not parse is only
		// logged and leaves no_vat unset.
		try {
			Integer product_reverse = fld2int(getOrderFieldValue(scabooFields, headerPosition,
					OrderRowColumnEnum.product_reverse));
			if (Integer.valueOf(1).equals(product_reverse)) {
				srOrderRow.setNo_vat(1);
			} else {
				srOrderRow.setNo_vat(0);
			}
		} catch (Exception e) {
			this.getDriverLogger().get().error("error on get product_reverse", e);
		}

		orderBundle.order_rows.add(srOrderRow);
	}

	/**
	 * Blank gives 0.0. Decimal commas are accepted, so " 12,50 " parses to 12.5.
	 */
	private Double fld2dbl(String fld) {
		if (StringUtils.isNotBlank(fld))
			return Double.parseDouble(fld.trim().replace(",", "."));
		else return 0d;
	}

	/**
	 * Blank gives 0; otherwise the trimmed value must be a plain integer.
	 */
	private Integer fld2int(String fld) {
		if (StringUtils.isNotBlank(fld))
			return Integer.parseInt(fld.trim());
		else return 0;
	}
	
	private String fld2str(String fld) {
		return fld.trim();
	}
	
	private String fld2upper(String fld) {
		return fld.trim().toUpperCase();
	}

	private String fld2lower(String fld) {
		return fld.trim().toLowerCase();
	}

	private String fld2capital(String fld) {
		return WordUtils.capitalize(fld.trim());
	}

	/**
	 * Converts to a java.util.Date keeping the same instant; null stays null so missing dates
	 * remain unset.
	 */
	private Date fld2dateToSystemDefaultZone(ZonedDateTime zonedDateTime){
		if (zonedDateTime == null)
			return null;
		else
			return Date.from(zonedDateTime.withZoneSameInstant(
					ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Parses with the export date format; unlike the JSON variant it has no blank check, so an
	 * empty value throws.
	 */
	private ZonedDateTime _feed_fld2ZonedDateTimeAt_AtZoneRome(String fld){

		ZonedDateTime date_order = ZonedDateTime.parse(fld, feed_formatter);

		return date_order;
	}

	private ZonedDateTime json_fld2ZonedDateTime_AtZoneRome(String fld){

		if (StringUtils.isBlank(fld)){
			return null;
		}

		ZonedDateTime date_order = ZonedDateTime.parse(fld, json_formatter);

		return date_order;
	}

	/**
	 * Sends one order's status change through the update endpoint as a PUT with query parameters.
	 * It returns "" on success, the raw response when result is not success, or a formatted error
	 * for recognised marketplace errors. Replies saying status or tracking are unchanged count as
	 * success. Any other exception propagates to the caller.
	 */
	private String updateOrderStatus(OrderBundle ob,
									 ScabooOrderStatusEnum status, HashMap<String, Courier> couriers) throws Exception {
		Order_head order_head = ob.getOrder_head();
		String ret = "";

		JSONObject params = new JSONObject();

		params.put("order_id", order_head.getCode());
		if (status != null) {
			params.put("order_status", status.getCode());

			if (order_head.getShipping_note() != null) {
				params.put("message", order_head.getShipping_note());
			}

			if (!ScabooOrderStatusEnum.CANCELLED.equals(status)) {
				if (!StringUtils.isBlank(order_head.getCourier_code())) {
					// A courier known to the couriers map is sent by its code, or by its name when
					// the code is blank; an unmapped courier code is sent as it is.
					if (couriers != null && couriers.containsKey(order_head.getCourier_code())) {
						Courier courier = couriers.get(order_head.getCourier_code());
						if (courier != null) {
							params.put("courier_id",
									StringUtils.isBlank(courier.getCode()) ? courier.getName() : courier.getCode());
						}
					} else {
						params.put("courier_id", order_head.getCourier_code());
					}
				}

				if (!StringUtils.isBlank(order_head.getTracking())) {
					params.put("tracking_code", order_head.getTracking());
				}
				JSONArray rowsTracking = new JSONArray();
				// Per-item tracking is sent as a rows array keyed by the item id that fillOrderRow
				// stored as product id; rows without tracking are skipped.
				ob.getOrder_rows().stream().forEach(or -> {
					if (StringUtils.isNotBlank(or.getTracking())) {
						JSONObject row = new JSONObject();
						row.put("order_item_id", or.getProduct_id());
						row.put("tracking_code", or.getTracking());

						rowsTracking.put(row);
					}
				});
				if (rowsTracking.length() > 0) {
					params.put("rows", rowsTracking);
				}
			}

			String tracking_url = order_head.extractCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, "");
			if (StringUtils.isNotBlank(tracking_url)) {
				params.put("tracking_url", tracking_url);
			}
		}

		// Reserved orders carry the first non-blank supplier order code found among their rows.
		if (order_head.getReservation() != null && order_head.getReservation().intValue() != 0) {
			String supplierReference = ob.getOrder_rows().stream().map(Order_row::getOrder_supplier_code)
					.filter(StringUtils::isNotBlank).findFirst().orElse(null);
			if (StringUtils.isNotBlank(supplierReference)) {
				params.put("supplier_reference_code", supplierReference);
			}
		}
		
		try {
			// The request is saved before the call and the response after it, so a failed call
			// still leaves its request on the order.
			this.saveOrderHeadStatusPayloadRequest(order_head, params.toString());
			String sResponse = this.rest2("order/update", params, null, "PUT");

			JSONObject response = new JSONObject(sResponse);

			if (response != null) {
				this.saveOrderHeadStatusPayloadResponse(order_head, response.toString());
			}

			if (!MpUtils.getStringIfSet(response, "result").equalsIgnoreCase("success")) {
				ret = sResponse;
			}
		} catch (ScabooRestException sre) {
			if (!RestErrorEnum.SAME_TRACKING.equals(sre.getEnumError())
					&& !RestErrorEnum.SAME_STATUS.equals(sre.getEnumError())
					&& !RestErrorEnum.SAME_STATUS_AND_TRACKING.equals(sre.getEnumError())
			) {
				ret = "[MARKETPLACE_ERROR_SCABOO_%s] - %s".formatted(sre.getEnumError().toString(), sre.getEnumError().getMessage());
			}
		}

		return ret;
	}
	
	/**
	 * Removes the block between the attribute start and end markers, the markers included.
	 * "A<!--BEGIN_ATTRIBUTES-->x<!--END_ATTRIBUTES-->B" becomes "AB". Text without both markers in
	 * that order is returned as it is.
	 */
	protected String cleanDescription(String description){
		String ret = description;
		
		if (description != null && !description.isEmpty()){
			int idx1 = description.indexOf("<!--BEGIN_ATTRIBUTES-->");
			if (idx1 >= 0){
				int idx2 = description.indexOf("<!--END_ATTRIBUTES-->");
				if (idx2 > idx1){
					ret = description.substring(0, idx1) + description.substring(
						idx2 + "<!--END_ATTRIBUTES-->".length());
				}
			}
		}
		
		return ret;
	} 	

	/**
	 * Builds the upload JSON for one listing, or returns null after marking the listing done with
	 * an error message. Deletions carry only SKU and language. Updates refreshed in the last 24
	 * hours carry only price, stock, shipping and variants. All other listings also carry catalog
	 * data and record the time of this full update in their driver data.
	 */
	protected JSONObject listing2json(ListingBundle listingBundle) {
		
		Listing listing = listingBundle.getListing();
		Product product = listingBundle.getProduct();
		Shop_category_map shop_category_map = listingBundle.getShop_category_map();
		List<ProductVariation> productVariations = listingBundle.getProductVariations();
		JSONObject ret = new JSONObject();
		try {

			String errorMessage = "";

			if (listing.getSku().isEmpty()) {errorMessage += "listing SKU is required\n";}
			// Both close and delete become a delete operation. Insert is the only action whose
			// category, title, price and positive quantity are checked.
			if (listing.getAction().equals("close")) {
				ret.put("operation", "delete");
			} else if (listing.getAction().equals("delete")) {
				ret.put("operation", "delete");
			} else if (listing.getAction().equals("update")) {
				ret.put("operation", "update");
			} else if (listing.getAction().equals("insert")) {
				ret.put("operation", "insert");
				if (shop_category_map.getShop_category1().isEmpty()) {errorMessage += "category 1 is required\n";}
				if (listing.getTitle().isEmpty()) {errorMessage += "listing title is required\n";}
				if (listing.getPrice().toString().isEmpty()) {errorMessage += "listing price is required\n";}
				if (listing.getQuantity() <= 0 ) {errorMessage += "listing quantity is required\n";}
			} else {
				errorMessage += "unknown action\n";
			}

			if ((listing.getAction().equals("update") || listing.getAction().equals("insert"))
					&& product.getUrl_image1().length() > 255) {
				errorMessage += "product url_image1 is too long. Max is 255 characters\n";
			}

			if (!errorMessage.isEmpty()) {
				listing.setMessage_class("error");
				listing.setMessage_content(errorMessage);
				listing.setStatus("done");
				return null;
			}

			ret.put("product_sku", listing.getSku());
			ret.put("language", credentialBundle.getChannel().getLang().toLowerCase());
			
			if (listing.getAction().equals("close") || listing.getAction().equals("delete")) {
				return ret;
			}


			ret.put("product_price", String.format("%.2f", listing.getPrice()));
			// a zero quantity is sent as 90909
			Double scaboo_quantity = listing.getQuantity().equals(0.0) ? 90909d : listing.getQuantity(); 
			
			ret.put("product_in_stock", String.format("%.0f", scaboo_quantity));
			ret.put("product_shipping", String.format("%.2f", listing.getPrice_shipping1()));

			// The full price is sent only when it differs from the selling price: price 20 and
			// price6 25 send "25.00", and equal prices send "0.00".
			Double fullPrice = !product.getPrice6().equals(listing.getPrice()) ?
					product.getPrice6() : 0d;
			ret.put("product_base_price", String.format("%.2f", fullPrice));
			ret.put("product_price_cost", String.format("%.2f", product.getPrice_cost()));

			// Attribute values found in this set are left out both for variant keys and for plain
			// product attributes.
			Set<String> unavailableIds = scabooCodes.getUnavailableProductIdentifierList();

			// variations are sent as attribute values
			if (productVariations != null && !productVariations.isEmpty()) {
				JSONArray attributes_values = new JSONArray();

				for (ProductVariation productVariation : productVariations) {
					JSONArray keys = new JSONArray();
					JSONObject attribute_values = new JSONObject();

					if (productVariation.getAttributes() != null) {
						for (Map.Entry<String, String> entry : productVariation.getAttributes().entrySet()) {
							if (!unavailableIds.contains(entry.getValue())) {
								JSONObject keySet = new JSONObject();
								keySet.put("name", entry.getKey());
								keySet.put("value", entry.getValue());
								keys.put(keySet);
							}
						}
					}

					attribute_values.put("keys", keys);
					attribute_values.put("in_stock", productVariation.getQuantity());
					attribute_values.put("price", String.format("%.2f", productVariation.getPrice()));
					attribute_values.put("ean", productVariation.getEan());
					attribute_values.put("isbn", productVariation.getIsbn());
					attribute_values.put("mpn", productVariation.getMpn());
					attribute_values.put("name", productVariation.getTitle());
					attribute_values.put("sku", productVariation.getSku());
					attribute_values.put("image", productVariation.getUrl_image());

					try {
						// A variant's own positive weight wins; otherwise the product weight in
						// kilograms is used when positive. A failure here only drops the weight of
						// that variant.
						if (productVariation.getWeight() != null && productVariation.getWeight() > 0) {
							attribute_values.put("weight", String.format("%.4f", productVariation.getWeight()));
						} else {
							Double productWeightInKilogram = product.calculateWeightInKilogram();
							if (productWeightInKilogram > 0)
								attribute_values.put("weight", String.format("%.4f", productWeightInKilogram));
						}
					} catch (RuntimeException re) {
						logger.error("Unable to set weight for variant " + productVariation.getSku(), re);
					}

					attributes_values.put(attribute_values);
				}
				ret.put("attribute_values", attributes_values);
			}
			
			// An update whose last full update is less than 24 hours old returns early. It then
			// sends only the price, stock, shipping and variant fields already set, and the
			// timestamp below is not refreshed.
			if (listing.getAction().equals("update")) {
				String last_full_update_txt = listing.getDriver_data().withObjectProperty("scaboo").path("last_full_update").asText();
				if (!Strings.isNullOrEmpty(last_full_update_txt)) {
					LocalDateTime last_full_update = LocalDateTime.parse(last_full_update_txt,
							DateTimeFormatter.ISO_DATE_TIME);

					if (last_full_update.isAfter(LocalDateTime.now().minusHours(24)))
						return ret;
				}
			}
			listing.getDriver_data().withObjectProperty("scaboo").put("last_full_update",
				DateTimeFormatter.ISO_DATE_TIME.format(LocalDateTime.now()));
			
			
			ret.put("product_cat_1", shop_category_map.getShop_category1());
			ret.put("product_cat_2", shop_category_map.getShop_category2());
			ret.put("product_cat_3", shop_category_map.getShop_category3());
			
			// Title is cut to 490 characters and the short description to 1000.
			ret.put("product_name", listing.getTitle().length() > 490 ? listing.getTitle().substring(0, 490) :
					listing.getTitle());
			ret.put("product_desc", StringUtils.isEmpty(listing.getDescription()) ? 
				cleanDescription(product.getDescription()) : 
				cleanDescription(listing.getDescription()));

			ret.put("product_s_desc", product.getDescription_extra().length() > 1000 ? 
				product.getDescription_extra().substring(0, 1000) :
				product.getDescription_extra());
			
			ret.put("product_vat", String.format("%.2f",
				listing.getVat_perc() > 0.0 ? listing.getVat_perc() : product.getVat_perc()));
			
			ret.put("product_thumb_image", product.getUrl_image1());
			ret.put("product_full_image", product.getUrl_image1());

			String product_images = "";
			// Images 2 to 9 are caret-joined. The check runs before each URL, so with 980
			// characters already used, a 30-character URL (980 + 30 + 1 = 1011 > 1000) adds a
			// warning and stops the loop. Empty URLs add nothing.
			for (int i=2; i<=9; i++) {
				String url = product.getUrl_image(i);

				if (product_images.length() + url.length() + 1 > SCABOO_PRODUCT_IMAGES_FIELD_MAX_LENGTH) {
					this.addMsgToListing(listing, SCABOO_PRODUCT_IMAGES_MAX_LENGHT_REACHED_WARNING,
							String.format("Max length of %s chars reached for product_images field importing catalog in Acme Storefront", SCABOO_PRODUCT_IMAGES_FIELD_MAX_LENGTH),
							"warning");
					break;
				}

				if (!url.isEmpty())	{
					product_images += (product_images.isEmpty() ? "":"^") + url;
				}
			}
			
			ret.put("product_images", product_images);
			ret.put("product_brand", product.getBrand());
			ret.put("product_weight", String.format("%.4f", product.calculateWeightInKilogram()));
			ret.put("product_mpn", product.getMpn());
			ret.put("product_ean", product.getEan());
			ret.put("product_isbn", product.getIsbn());
			ret.put("shipping_details", listing.getDelivery_days());
			ret.put("product_ref", "");
			ret.put("affiliate_url", "");

			ListingToBePublished ll = new ListingToBePublished(listing, product);
			ret.put("product_condition", ll.getMarketplaceCondition(pc -> pc));

			ret.put("product_condition_description", product.getCondition_description());
			
			if (credentialBundle.getCredential() != null
					&& StringUtils.isNotBlank(credentialBundle.getCredential().getExtra_info())) {
				JSONObject credentialExtraInfo = new JSONObject(
						credentialBundle.getCredential().getExtra_info());
				Boolean sendExtraPrice = MpUtils.getBooleanIfSet(
						credentialExtraInfo, "send_extra_price", false);
				// Extra price tiers are sent only when the credential extra info sets
				// send_extra_price to true.
				if (BooleanUtils.isTrue(sendExtraPrice)) {
					ret.put("product_price_2", product.getPrice2());
					ret.put("product_price_3", product.getPrice3());
					ret.put("product_price_4", product.getPrice4());
					ret.put("product_price_5", product.getPrice5());
				}
			}
			
			if (product.getAttributes() != null) {
				
				// The meta attribute array is flattened into one object; when the same key appears
				// in several entries, the later one wins.
				if (product.getAttributes().has("meta_shoprapido")) {
					JSONArray metaSRAttributes = MpUtils.getObjAsArrayIfSet(new JSONObject(product.getAttributes().toString()), "meta_shoprapido");
					JSONObject metaShoprapidoAttributes = new JSONObject();
					for (int i = 0; i < metaSRAttributes.length(); i++) {
						JSONObject attribute = metaSRAttributes.getJSONObject(i);
						if (attribute.length() > 0) {
							Set<String> keys = attribute.keySet();
							keys.stream().forEach(k -> {
								metaShoprapidoAttributes.put(k, attribute.get(k));
							});
						}
					}
					if (metaShoprapidoAttributes.length() > 0) {
						ret.put("meta_shoprapido", metaShoprapidoAttributes);
					}
				}
					
				// The supplier attribute object is nested inside the meta object. When it is
				// present, the other attribute sources are not read. Otherwise the dedicated
				// attribute array is used, and failing that the plain attributes list under a
				// "Caratteristiche" group.
				if (product.getAttributes().has("esprinet")) {
					JSONObject metaShoprapido = MpUtils.getObjIfSet(ret, "meta_shoprapido");
					metaShoprapido.put("esprinet", MpUtils.getObjIfSet(
							new JSONObject(product.getAttributes().toString()), "esprinet"));
					ret.put("meta_shoprapido", metaShoprapido);
				} else {
					if (product.getAttributes().has("attributes_shoprapido")) {
						JSONArray mpRelAttributes = MpUtils.getObjAsArrayIfSet(new JSONObject(product.getAttributes().toString()), "attributes_shoprapido");
						JSONObject shoprapidoAttributes = new JSONObject();
						for (int i = 0; i < mpRelAttributes.length(); i++) {
							if (!mpRelAttributes.isNull(i)) {
								JSONObject attribute = mpRelAttributes.getJSONObject(i);
								if (attribute.length() > 0) {
									Set<String> keys = attribute.keySet();
									keys.stream().forEach(k -> {
										shoprapidoAttributes.put(k, attribute.get(k));
									});
								}
							}
						}
						if (shoprapidoAttributes.length() > 0) {
							ret.put("attributes_shoprapido", shoprapidoAttributes);
						}
					} else {
						if (product.getAttributes().has("attributes")) {
							JSONArray prodAttributes = new JSONObject(product.getAttributes().toString()).getJSONArray("attributes");
							JSONObject feedAttributes = new JSONObject();
							for (int i = 0; i < prodAttributes.length(); i++) {
								JSONObject attribute = prodAttributes.getJSONObject(i);
								String attribute_value = attribute.optString("value", "");
								if (!StringUtils.isBlank(attribute_value) && !unavailableIds.contains(attribute_value)) {
									feedAttributes.put(attribute.getString("name"), attribute_value);
								}
							}
							if (feedAttributes.length() > 0) {
								JSONObject features = new JSONObject();
								features.put("Caratteristiche", feedAttributes);
								ret.put("attributes", features);
							}
						}
					}
				}
			}
				
			// The reverse-charge flag comes from the supplier attributes when present, otherwise
			// from the listing's vat_exempt extra info as 1 or 0.
			if (product.getAttributes() != null && product.getAttributes().has("esprinet")) {
				JSONObject esprinetAttributes = MpUtils.getObjIfSet(new JSONObject(product.getAttributes().toString()), "esprinet");
				Integer vatExempt = MpUtils.getIntIfSet(esprinetAttributes, "ReverseCharge");
				ret.put("product_reverse", vatExempt);
			} else {
				if (listing.getExtra_info() != null) {
					JsonNode vatExemptNode = listing.getExtra_info().get("vat_exempt");
					if (vatExemptNode != null) {
						boolean vatExempt = vatExemptNode.asBoolean();
						ret.put("product_reverse", vatExempt ? 1 : 0);
					}
				}
			}
		} catch (Exception ex){
			logger.error("Uncaught exception:", ex);
			listing.setMessage_class("error");
			listing.setMessage_content("listing2json Exception: " + ex.getMessage() + "\n" + 
					Throwables.getStackTraceAsString(ex));
			listing.setStatus("done");
			
			return null;
		}
		
		return ret;
	}

	
	/**
	 * Builds a store search URL for the SKU on the merchant's own domain, adding an http scheme
	 * when the merchant id does not start with one.
	 */
	private void setListingUrl(ListingBundle listingBundle, String source){
		Listing listing = listingBundle.getListing();
		String domain = credentialBundle.getCredential().getMerchant_id().substring(0, 4)
				.equalsIgnoreCase("http") ? credentialBundle.getCredential().getMerchant_id() :
						"http://" + credentialBundle.getCredential().getMerchant_id();

		listing.setUrl(domain + "/ricerca?route=product/search&search="
				+ listing.getSku());
	}

	/**
	 * Answered from the session state, so whether product data is needed depends on the stage of
	 * the asynchronous publication.
	 */
	@Override
	public Boolean isProductRequired(SystemBundle sb) {
		ScabooSessionData sessionData = buildDriverSessionData(sb.getAsyncSessionData());
		return sessionData.isProductRequired();
	}

	/**
	 * Every session built from a stored string goes through manageCompatibility before use; both
	 * setListingsActions and isProductRequired rely on this.
	 */
	public ScabooSessionData buildDriverSessionData(String asyncSessionData) {
		ScabooSessionData sessionData = ScabooSessionData.build(asyncSessionData);
		sessionData.manageCompatibility();
		return sessionData;
	}

	public void activateAccount() throws Exception {
		sendActivationRequest(APIMethodEnum.activateAccount);
	}

	public void deactivateAccount() throws Exception {
		sendActivationRequest(APIMethodEnum.deactivateAccount);
	}

	/**
	 * Calls an account activation endpoint with domain and token as query parameters. The body is
	 * parsed whether the status is 200 or not. On an error result, only the errors that
	 * isErrorFatal counts as fatal are thrown; expected states, such as already active, are
	 * ignored.
	 */
	protected void sendActivationRequest(APIMethodEnum method) throws MarketplaceException {
		try {
			String sUrl = apiServer + method.getEndPoint();
			String domain = credentialBundle.getCredential().getMerchant_id().replace("http://", "").replace("https://", "").replace("/", "");

			if (domain.substring(0, 4).equalsIgnoreCase("www.")) {
				domain = domain.substring(4);
			}

			// Never true after the earlier replace removed every slash.
			if (domain.endsWith("/")) {
				domain = domain.substring(0, domain.length() - 1);
			}

			JSONObject queryParams = new JSONObject();
			queryParams.put("domain", domain);
			queryParams.put("auth", credentialBundle.getCredential().getToken());

			ProtocolSettings settings = new ProtocolSettings(sUrl, method.getHttpMethod().toString());
			settings.setQueryParams(queryParams);
			settings.setConnectTimeout(10000); // 10 secondi
			settings.setReadTimeout(communicationTimeout);

			HttpURLConnection conn = CommonUtils.initHTTPConnection(settings);
			HttpStatus responseCode = HttpStatus.valueOf(conn.getResponseCode());

			String response = "";

			if (HttpStatus.OK.equals(responseCode)) {
				response = MpUtils.getHttpResponseMessage(conn);

			} else {
				response = MpUtils.getHttpResponseError(conn);
			}
			ObjectMapper om = new ObjectMapper();

			ActivationResponse activationResponse = null;
			try {
				activationResponse = om.readValue(response, ActivationResponse.class);

			} catch (Exception mapEx) {
				throw buildMarketplaceException("MP_SYS_ERROR", "sendActivationRequest - response not valid",
						Integer.toString(responseCode.value()) + ": " + response);
			}

			List<String> errors;
			switch (activationResponse.getResult()) {
				case error:
					errors = new ArrayList<String>();

					try {
						// Each listed error is mapped on its own; without a list, the single
						// message is used. A mapping failure is reported as unrecognised errors
						// with the raw response.
						if (activationResponse.getErrors() != null && activationResponse.getErrors().size() > 0) {
							for (String s : activationResponse.getErrors()) {
								RestErrorEnum error = RestErrorEnum.fromParams(responseCode, s);
								if (isErrorFatal(method, error)) {
									errors.add(error.getDescription());
								}
							}
						} else {
							RestErrorEnum error = RestErrorEnum.fromParams(responseCode,
									activationResponse.getMessage());
							if (isErrorFatal(method, error)) {
								errors.add(error.getDescription());
							}
						}
					} catch (Exception e) {
						throw buildMarketplaceException("MP_SYS_ERROR", "sendActivationRequest - errors not recognized",
								responseCode + ":" + response);
					}

					if (errors.size() > 0) {
						throw buildMarketplaceException("MP_SYS_ERROR", "sendActivationRequest - errors",
								errors.toString());
					}

					break;

				default:
					break;
			}

		} catch (java.io.IOException ioe) {
			throw buildMarketplaceException("MP_SYS_ERROR", "sendActivationRequest", "IO Exception", ioe);

		} catch (MarketplaceException mex) {
			throw mex;

		} catch (Exception ex) {
			throw buildMarketplaceException("MP_SYS_ERROR", "sendActivationRequest", "Operation failed", ex);
		}
	}

	/**
	 * Decides whether an error reply to an activation call should fail it. Unknown errors (null)
	 * are always fatal. Deactivation ignores already-suspended and invalid-authorization replies,
	 * and activation ignores not-suspended and already-active ones. For any other method nothing
	 * counts as fatal.
	 */
	private boolean isErrorFatal(APIMethodEnum method, RestErrorEnum error) {
		boolean ret = false;
		if (error == null) {
			return true;
		} else {
			switch (method) {
				case deactivateAccount:
					switch (error) {
						case ALREADY_SUSPENDED:
							ret = false;
							break;
						case AUTHORIZATION_NOT_VALID:
							ret = false;
							break;
						default:
							ret = true;
							break;
					}
					break;

				case activateAccount:
					switch (error) {
						case NOT_SUSPENDED:
							ret = false;
							break;
						case SERVICE_ALREADY_ACTIVE:
							ret = false;
							break;
						default:
							ret = true;
							break;
					}
					break;

				default:
					break;
			}
		}
		return ret;
	}

	/**
	 * Renders an error body as its message, prefixed with "Error - request failed: " when result
	 * is "error". A body that is not JSON or has an unknown result raises MP_SYS_ERROR.
	 */
	private static String formatErrorResponse(String response) throws Exception {
		try {
			JSONObject jsonResponse = new JSONObject(response);
			ResponseStatusEnum status = ResponseStatusEnum.valueOf(jsonResponse.getString("result"));
			String errorMessage = "";

			if (ResponseStatusEnum.error.equals(status)) {
				errorMessage += "Error - request failed: ";
			}

			errorMessage += MpUtils.getStringIfSet(jsonResponse, "message");
			return errorMessage;
		} catch (Exception ex) {
			throw new MarketplaceException("MP_SYS_ERROR",
					"something wrong on formatting marketplace error string: " + ex.getMessage());
		}
	}

	/**
	 * Adds this driver's own result code to the shared driver result constants.
	 */
	public static class SCABOO_RESULTS extends MarketplaceDriver.RESULTS {

		public static final String SCABOO_ERROR = "SCABOO_ERROR";
	}
}

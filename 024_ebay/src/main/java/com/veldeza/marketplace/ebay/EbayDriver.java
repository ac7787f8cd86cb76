/*
 * Connects the marketplace layer to eBay through three channels: Trading API XML calls routed
 * through ebayXmlRequestService, post-order REST calls made directly with HttpURLConnection in
 * rest, and the APIServer client for category aspects and policy data. Order download runs
 * syncGetOrders, then getOrdersByPageNumber, then getOrderBundle and setOrderRows, turning each
 * eBay order into an Order_head with its rows; payment, shipment and cancellation updates are sent
 * back per order or per row. Listing writes are asynchronous. setListingsActions validates with
 * avoidFatalOnSetListings, submits batched Runnables to a thread pool that put finished
 * ListingBundles into a shared BlockingQueue, and later calls drain that queue until the pool has
 * terminated. Several per-instance caches (store categories, category attributes, category tree
 * ids, the extended-listing reader) are filled on first use and reused for the driver's lifetime.
 */
package com.veldeza.marketplace.ebay;
import com.veldeza.common.catalog.CoreTimerStatistics;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.marketplace.ChannelCategoryBundle;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.ProfitLossData;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.ebay.api.APIServer;
import com.veldeza.marketplace.ebay.xml.EbayAPICredentials;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestService;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestServiceImpl;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrderBundle;
import com.veldeza.marketplace.getFeedback.GetFeedbackOrdersBundle;
import com.veldeza.marketplace.getFeedback.GetFeedback_order_row;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShippingSettingDetail;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequest;
import java.util.List;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_payment;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Channel_shipping_location;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.Shop_category_mapsBundle;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.json.ListingDriverData;
import com.google.common.base.Throwables;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import com.veldeza.common.model.db.company.Product;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.marketplace.ebay.api.EbayAspect;
import com.veldeza.marketplace.ebay.api.EbayAspectValue;
import com.veldeza.marketplace.ebay.api.RequestParameters;
import java.util.Iterator;
import java.util.stream.StreamSupport;
import org.apache.commons.collections.CollectionUtils;

/**
 * Marketplace driver for eBay.
 */
public class EbayDriver extends MarketplaceDriver {
	private static final Logger logger = LoggerFactory.getLogger(EbayDriver.class);

	/**
	 * Maps an application id to the RuName sent in GetSessionID and placed in the sign-in address.
	 * It is filled once in the constructor and read with the credential's marketplace_app_id, so
	 * an app id that is not a key yields a null RuName from HashMap.get.
	 */
	private HashMap<String, String> ruNames;
	/**
	 * Extends the shared result codes with one eBay-specific error code.
	 */
	public static class EBAY_RESULTS extends RESULTS {
		public final static String EBAY_ERROR = "EBAY_ERROR";
	}

	/**
	 * API version written into the Version element of EndItem payloads and passed to every
	 * EbayListingBuilder created by the insert and update actions.
	 */
	private String apiVersion = "967";

	/**
	 * Maximum length kept for each shop category level before mapShopCategories builds its lookup
	 * key; longer names are cut to their first 30 characters.
	 */
	private Integer shopCategoryMaxLen = 30;
	/**
	 * Cache of the store's custom categories keyed by lowercased names joined with |||.
	 * getMpStoreCategoriesMapByName builds it on first use and returns this very map, so
	 * categories that mapShopCategories creates and puts into it are seen by later rows and later
	 * calls.
	 */
	private HashMap<String, JSONObject> mpStoreCategoriesMap;
	/**
	 * Attribute bundles per category id. Every read and write goes through
	 * getMpCategoryAttributes, which locks on this map because listing batches run on several
	 * threads.
	 */
	private final HashMap<String, ChannelCategoryBundle> categoryAttributesMap = new HashMap<String, ChannelCategoryBundle>();
	/**
	 * Category tree id per locale, fetched from restServer the first time a locale is needed and
	 * reused for every aspect lookup after that.
	 */
	private final HashMap<String, String> categoryTreeIdMap = new HashMap<>();
	/**
	 * Whether a missing mandatory item specific may be filled with a placeholder attribute. It is
	 * recomputed at the start of each setListingsActions session and read by addErrorMsgToListing
	 * on the worker threads.
	 */
	private Boolean createAttributePlaceholder = false;

	private final EbayXmlRequestServiceImpl ebayXmlRequestService;
	private final APIServer restServer;
	private final EbayAPICredentials apiCredentials;
	private final EbayExtraInfo ebayExtraInfo;
	private final EbayCodes ebayCodes;
	/**
	 * Pool and queue of one asynchronous listing session: the first setListingsActions call
	 * creates both, worker Runnables add finished ListingBundles to the queue, and later polling
	 * calls drain the queue and check whether the pool has terminated.
	 */
	private ExecutorService setListingActionsExecutor;
	private BlockingQueue<ListingBundle> setListingActionsBlockingQueue;
	/**
	 * Created on first use by getEbayGetExtendedListing and shared by every listing read of this
	 * driver.
	 */
	private EbayGetExtendedListing ebayGetExtendedListing;

	/**
	 * Derives the API credentials from the bundle and hands both to the two-argument constructor.
	 */
	public EbayDriver(CredentialBundle credentialBundle) {
		this(credentialBundle, EbayAPICredentials.buildByCredentialBundle(credentialBundle));
	}
	/**
	 * Builds the RuName map, fills a missing app id and creates the helper objects.
	 * connectionTimeout and communicationTimeout are superclass fields, so the XML service gets
	 * whatever values they hold when this constructor runs.
	 */
	public EbayDriver(CredentialBundle credentialBundle, EbayAPICredentials ebayAPICredentials) {
		super(credentialBundle);
		apiCredentials = ebayAPICredentials;
		ruNames = new HashMap<String, String>();
		// A sandbox context registers a single RuName under the credential's own app id from
		// getCasualMapId; any other context registers the fixed production app ids. If
		// marketplace_app_id is empty it is set to that same app id just below, so the sandbox
		// lookup finds its entry.
		String casualMapId = ebayAPICredentials.getCasualMapId();

		// RuName per application id
		if (credentialBundle.credential.getContext().equals("sandbox")) {
			ruNames.put(casualMapId, "SANDBOX_RUNAME_PLACEHOLDER");
		} else {
			ruNames.put("PROD_APP_ID_1_PLACEHOLDER", "PROD_RUNAME_1_PLACEHOLDER");

			ruNames.put("PROD_APP_ID_2_PLACEHOLDER", "PROD_RUNAME_2_PLACEHOLDER");
		}
		// set the marketplace_app_id field with the App ID
		if (credentialBundle.credential.getMarketplace_app_id().isEmpty())
			credentialBundle.credential.setMarketplace_app_id(casualMapId);

		// EbayExtraInfo and EbayCodes hold the per-credential options and site codes that
		// getOrderBundle, setOrderRows, the listing actions and rest read later.
		ebayExtraInfo = new EbayExtraInfo(this.credentialBundle);
		ebayCodes = new EbayCodes(credentialBundle);

		// One XML service and one REST client per driver; every Trading API overload further down
		// routes through ebayXmlRequestService.
		ebayXmlRequestService = new EbayXmlRequestServiceImpl(apiCredentials, connectionTimeout, communicationTimeout);
		restServer = new APIServer(apiCredentials);
	}

	public APIServer getRestServer() {
		return restServer;
	}

	/**
	 * Static capability flags; each of the five returns true.
	 */
	public static Boolean isShopCategoryMapRequired () {
		return true;
	}
	public static Boolean isInventoryDownloadSupported () {
		return true;
	}
	public static Boolean isGetFeedbacksSupported () throws Exception {
		return true;
	}
	public static Boolean isGetMessagesSupported () throws Exception {
		return true;
	}
	public static Boolean isRelevanceSupported () throws Exception {
		return true;
	}

	// profit/loss of an order net of VAT, fees and costs, converted to the default currency when a rate is known
	public static Double calcProfitLoss (Map<String, Object> order, Double default_vat, String default_currency, Map<String, Double> rates) throws Exception {
		// Example: quantity 2 at 61, shipping price 10, no refund and VAT 22 give (122 + 10) /
		// 1.22 ≈ 108.20 net of VAT. Subtracting shipping cost 5, marketplace fee 10, paypal fee 0
		// and a purchase cost of 2 × 30 leaves ≈ 33.20.
		ProfitLossData data = new ProfitLossData(order);
		// An order VAT of exactly 0 falls back to the default rate, and the percentage is turned
		// into a fraction, so 22 becomes 0.22.
		Double vat = (data.vat == 0 ? default_vat : data.vat) / 100;
		Double ret = ((data.rquantity * data.rprice + data.rshipping_price - data.rrefund_price) / (1 + vat)) - data.rshipping_cost - data.rmarketplace_fee - data.rpaypal_fee - (data.rquantity * data.rprice_cost);
		// The cash-on-delivery charge counts as a cost when either the order's payment code or the
		// master payment code is cod, compared ignoring case.
		if (data.payment_code.equalsIgnoreCase("cod") || data.masterPaymentCode.equalsIgnoreCase("cod")) {
			ret = ret - data.rcod_price;
		}
		// Conversion needs a default currency, a non-empty order currency that differs from it,
		// and a rate keyed by the two codes concatenated, for example USD then EUR as USDEUR.
		// Without that rate the result stays in the order currency.
		if (default_currency != null && !data.currency.isEmpty() && !data.currency.equalsIgnoreCase(default_currency)) {
			if (rates != null &&
					!rates.isEmpty() &&
					rates.containsKey(data.currency + default_currency)) {
				ret = ret * rates.get(data.currency + default_currency);
			}
		}
		return ret;
	}

	/**
	 * Validates the token in two steps: GetTokenStatus must report Active, and then GetUser must
	 * return the same EIASToken as the token status, so a token that belongs to another account is
	 * rejected. Every failure path stores its cause with setFailureException and returns false
	 * instead of throwing.
	 */
	public Boolean checkCredential() {
		try {
			JSONObject jParams = new JSONObject();
			JSONObject eBayResponse = xmlRequest("GetTokenStatus", jParams);
			// Active is compared exactly; RevokedByApp and Expired are matched ignoring case, and
			// any other status is reported with its raw value.
			String status = eBayResponse.getJSONObject("TokenStatus").getString("Status");
			if (status.equals("Active")) {
				String expectedEIASToken = eBayResponse.getJSONObject("TokenStatus").getString("EIASToken");
				jParams = new JSONObject();
				jParams.put("DetailLevel", "ReturnAll");
				// GetUser goes through the traced request variant with application errors raised
				// as exceptions, so an error answer goes to the catch below.
				EbayXmlRequestService.EbayXmlResponse response = xmlRequestTrace("GetUser", jParams, true);
				JSONObject ebayResponseUser = response.getResponse();
				// the user must match the token
				String userEIASToken = ebayResponseUser.getJSONObject("User").getString("EIASToken");
				if (! Objects.equals(expectedEIASToken, userEIASToken)) {
					setFailureException(new MarketplaceException("MP_APP_ERROR", getClass().getSimpleName() + ".checkCredential", "User info not matching credential:\nUser: " + ebayResponseUser.toString() + "\n\nToken: " + eBayResponse.toString()));
					return false;
				}

				return true;
			} else if (status.equalsIgnoreCase("RevokedByApp")) {
				setFailureException(new MarketplaceException("MP_APP_ERROR", getClass().getSimpleName() + ".checkCredential", "EBay Token revoked by App"));
				return false;
			} else if (status.equalsIgnoreCase("Expired")) {
				setFailureException(new MarketplaceException("MP_APP_ERROR", getClass().getSimpleName() + ".checkCredential", "EBay Token expired"));
				return false;
			} else {
				setFailureException(new MarketplaceException("MP_APP_ERROR", getClass().getSimpleName() + ".checkCredential", "EBay Token not valid: " + status));
				return false;
			}

		} catch (Exception ex) {
			// Transport errors, application errors and missing TokenStatus or User elements all
			// end here and count as an invalid credential.
			setFailureException(ex);
			return false;
		}
	}

	/**
	 * Default window for order download: the 30 days up to the moment of the call.
	 */
	public OrdersBundle getOrders (SystemBundle systemBundle) throws Exception {
		Calendar cal = Calendar.getInstance();
		Date to = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        Date from = cal.getTime();
        return getOrders(systemBundle, from, to); // last 30 days
	}

	/**
	 * A null end date means now; the start date is passed on as given and syncGetOrders clamps it.
	 * Timing and the order count go to the CoreTimerStatistics, which is stopped in finally even
	 * when the download throws.
	 */
	public OrdersBundle getOrders (SystemBundle systemBundle, Date fromDate, Date endDate) {
		final Date toDate = endDate == null ? new Date() : endDate;

		final CoreTimerStatistics coreStatistics = buildCoreTimerStatistics();
		OrdersBundle ret;
		try {
			coreStatistics.start("syncGetOrders");
			ret = syncGetOrders (fromDate, toDate);
			coreStatistics.addMessage("found {} orders", ret.getOrderBundles().size());
		} finally {
			coreStatistics.stop();
		}
		
		return ret;
	}
	/**
	 * Fetches one completed seller order by id with GetOrders. The traced request is used so that,
	 * when the order element is missing, the saved request trace file can be appended to the
	 * error. A MarketplaceException is rethrown as it is; any other runtime error is wrapped as
	 * MP_SYS_ERROR.
	 */
	public OrdersBundle getOrder (String orderId) {
		final CoreTimerStatistics coreStatistics = buildCoreTimerStatistics();
		OrdersBundle ret = new OrdersBundle();
		try {
			coreStatistics.start("getOrder {}", orderId);
			JSONObject jParams = new JSONObject();
			JSONArray jOrderIds = new JSONArray();
			JSONObject jOrderId = new JSONObject();
			jOrderId.put("OrderID", orderId.trim());
			jOrderIds.put(jOrderId);
			jParams.put("OrderIDArray", jOrderIds);
			jParams.put("OrderRole", "Seller");
			jParams.put("OrderStatus", "Completed"); // only completed orders
			jParams.put("DetailLevel", "ReturnAll");
			jParams.put("IncludeFinalValueFee", true);
			EbayXmlRequestService.EbayXmlResponse response = xmlRequestTrace("GetOrders", jParams, true);
			JSONObject eBayResponse = response.getResponse();
			JSONObject eBayOrder = null;
			try {
				// With a single id the order is read as one object under OrderArray.Order; a
				// missing element throws here and becomes the Order not found error.
				eBayOrder = eBayResponse.getJSONObject("OrderArray").getJSONObject("Order");
			} catch (RuntimeException ex) {
				String msg = "Order not found";
				if (response.getRequestTrace().isPresent()) {
					try {
						// The trace's getReferal holds a file path whose whole content is read
						// into the message. A read failure is only logged, so the not-found error
						// is still thrown.
						final String content = Files.readString(Paths.get(response.getRequestTrace().get().getReferal()));
						msg += "\n\n" + content;
					} catch (IOException e) {
						logger.error("error reading temp file ebay", e);
					}
				}
				throw new MarketplaceException("MP_APP_ERROR", getClass().getSimpleName() + ".getOrder", msg, ex);
			}
			ret.orderBundles = new ArrayList<>();
			ret.orderBundles.add(getOrderBundle(eBayOrder));
		} catch (MarketplaceException me) {
			throw me;
		} catch (RuntimeException ex) {
			throw new MarketplaceException("MP_SYS_ERROR", getClass().getSimpleName() + ".getOrder", ex);
		} finally {
			coreStatistics.stop();
		}
		return ret;
	}

	/**
	 * Acceptance sends nothing to eBay; the bundle is returned untouched.
	 */
	public OrdersBundle setOrdersAcceptance (SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}

	/**
	 * Sends CompleteSale with Paid true for each order, reusing one parameter object whose OrderID
	 * is overwritten per order. The try surrounds the whole loop, so a failure on one order also
	 * leaves the orders after it unsent and goes to exception.
	 */
	@Override
	public OrdersBundle setOrdersPayment (SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
		try {
			// mark as paid
			JSONObject jParams = new JSONObject();
			jParams.put("Paid", true);
			// one CompleteSale per order
			for (OrderBundle orderBundle: ordersBundle.orderBundles) {
				// Only OrderID changes between iterations; Paid stays set from before the loop.
				jParams.put("OrderID", orderBundle.order_head.getCode());
				xmlRequest("CompleteSale", jParams);
			}
		} catch (Exception ex) {
			exception("MP_SYS_ERROR", "setOrdersPayment", ex);
		}
		return ret;
	}

	/**
	 * Sends one CompleteSale per shipped row, marking it shipped with its date and note and, when
	 * both are known, carrier and tracking number. Each order has its own try, so a failure is
	 * written into that order's status message and the next order is still processed.
	 */
	@Override
	public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
		for (OrderBundle orderBundle: ordersBundle.orderBundles) {
			try {
				// mark as shipped
				JSONObject jParams = new JSONObject();
				JSONObject jShipment = new JSONObject();
				JSONObject jShipmentTrackingDetails = new JSONObject();

				for (Order_row order_row: orderBundle.order_rows) {
					String courierName;
					String statusMessage;
					if (order_row.getDate_shipping() != null) {
						// The row's courier is chosen when it is non-empty and known in the
						// couriers map, or when the head has no courier at all, because the &&
						// terms bind before ||. In every other case the head's courier is used.
						if (!order_row.getCourier_code().equals("") &&
								!MpUtils.isNull(ordersBundle.couriers) &&
								ordersBundle.couriers.containsKey(order_row.getCourier_code())
								|| orderBundle.order_head.getCourier_code().equals("")) {
							courierName = order_row.getCourier_code();
						} else {
							courierName = orderBundle.order_head.getCourier_code();
						}
						// A known courier is sent by its code, or by its name when the code is
						// empty, with underscores turned into dashes and parentheses removed:
						// Fast_Courier (Express) becomes Fast-Courier Express. An unknown courier
						// name only gets the underscore replacement.
						if (!MpUtils.isNull(ordersBundle.couriers) &&
								ordersBundle.couriers.containsKey(courierName)) {
							Courier c = ordersBundle.couriers.get(courierName);
							String code = c.getCode();
							if (code.equals("")) code = c.getName();
							courierName = code.replaceAll("_", "-").replaceAll("\\(", "").replaceAll("\\)", "");
						} else {
							courierName = courierName.replaceAll("_", "-");
						}
					} else {
						// A row without a shipping date is not sent. A note naming the row id is
						// appended to the head's status message, separated by ; from any text
						// already there, and the loop moves to the next row.
						statusMessage = orderBundle.getOrder_head().getStatus_message();
						if(StringUtils.isBlank(statusMessage)) {
							statusMessage = "";
						} else {
							statusMessage += ";";
						}
						orderBundle.getOrder_head().setStatus_message(statusMessage + "Item " + order_row.getId() + " has no shipping date set");
						continue;
					}
					String trackingCode;
					if (order_row.getTracking().equals("")) {
						trackingCode = orderBundle.order_head.getTracking();
					} else { // the row's tracking takes precedence over the head's
						trackingCode = order_row.getTracking();
					}

					// This reduces to tracking and courier both being non-blank: with a non-blank
					// tracking code the exclusive-or is false only when the courier is non-blank
					// too, and a blank tracking code gives false directly.
					boolean validCourier = !StringUtils.isBlank(trackingCode) ? !(StringUtils.isBlank(trackingCode) ^ StringUtils.isBlank(courierName)) : false;
					if (validCourier) {
						jShipmentTrackingDetails.put("ShippingCarrierUsed", courierName);
						jShipmentTrackingDetails.put("ShipmentTrackingNumber", trackingCode);
					} else if (StringUtils.isBlank(trackingCode) ^ StringUtils.isBlank(courierName)) {
						orderBundle.order_head.setStatus_message("Warning: ShippingCarrierUsed and ShipmentTrackingNumber field are mutually dependent. If only one of them is specified then it will not be sent");
					}

					// ShippedTime is sent for every row that reaches this point, in the form
					// produced by MpUtils.date2iso.
					jShipment.put("ShippedTime", MpUtils.date2iso(order_row.getDate_shipping()));
					jShipment.put("Notes", order_row.getShipping_note());

					// Tracking details are attached only when something has been put into them.
					if (jShipmentTrackingDetails.length() > 0) {
						jShipment.put("ShipmentTrackingDetails", jShipmentTrackingDetails);
					}

					jParams.put("Shipped", true);
					jParams.put("OrderID", orderBundle.order_head.getCode());
					jParams.put("TransactionID", order_row.getTransaction_id());
					jParams.put("Shipment", jShipment);
					// The request JSON and then the response JSON are saved on the order head
					// around the call, so a failed call leaves the request saved.
					saveOrderHeadStatusPayloadRequest(orderBundle.order_head, jParams.toString());
					JSONObject response = xmlRequest("CompleteSale", jParams);
					saveOrderHeadStatusPayloadResponse(orderBundle.order_head, response.toString());
				}
			} catch (Exception ex) {
				// The exception text replaces the failing order's status message, including any
				// notes added earlier for skipped rows.
				orderBundle.order_head.setStatus_message(MarketplaceException.exceptionMessage(ex, true));
			}
		}
		return ret;
	}

	/**
	 * Uses the post-order REST API: each order is first checked for eligibility by its legacy
	 * order id, and only an eligible order is cancelled, with a fixed buyer-cancel reason. The
	 * payload built for the check is extended for the cancel call, so it still carries
	 * legacyOrderId.
	 */
	@Override
	public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
		try {
			for (OrderBundle orderBundle: ordersBundle.orderBundles) {
				// check cancellation eligibility
				JSONObject payload = new JSONObject();
				payload.put("legacyOrderId", orderBundle.order_head.getCode());
				JSONObject response = rest("cancellation/check_eligibility", null, payload);
				// A null response is passed over; a false eligible flag records the first failure
				// reason in the status message instead.
				if (response != null && response.getBoolean("eligible")) {
					payload.put("cancelReason", "BUYER_CANCEL_OR_ADDRESS_ISSUE");
					// buyerPaid and buyerPaidDate follow the head's payment date; an unpaid order
					// sends buyerPaid false and no date.
					if (orderBundle.order_head.getDate_payment() != null) {
						payload.put("buyerPaid", true);
						JSONObject buyerPaidDate = new JSONObject();
						buyerPaidDate.put("value", MpUtils.date2iso(orderBundle.order_head.getDate_payment()));
						payload.put("buyerPaidDate", buyerPaidDate);
					} else {
						payload.put("buyerPaid", false);
					}
					response = rest("cancellation", null, payload);
					// The cancelId from the response is stored in the order's driver info.
					addOrderDriverInfo(orderBundle.order_head, "cancelId : " + response.get("cancelId").toString());
				} else if (response != null) {
					orderBundle.order_head.setStatus_message("Order is not eligible for cancellation: " + response.getJSONArray("failureReason").getString(0));
				}
			}
		} catch (Exception ex) {
			// The try surrounds the loop, so a failure on any order ends processing of the
			// remaining orders.
			exception("MP_SYS_ERROR", "setOrdersCancellation", ex);
		}
		return ret;
	}

	/**
	 * Moves each order's checkout back to pending with a zero amount through ReviseCheckoutStatus,
	 * then clears payment dates locally and turns accepted orders back into standby. Orders paid
	 * with paypal are reported through exception before anything is sent.
	 */
	@Override
	public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;

		// paypal payments cannot be cancelled

		for (OrderBundle orderBundle: ordersBundle.orderBundles) {
			if (orderBundle.order_head.getPayment_code().toLowerCase().equals("paypal")) {
				exception("MP_APP_ERROR", "setOrdersPaymentCancellation", "Cannot cancel paypal payment");
			}
		}

		try {
			// The payload is raw XML rather than a JSONObject, so it goes through the String
			// overload of xmlRequest; each order appends its own OrderID to this shared prefix.
			String params = "";
			params += "<CheckoutStatus>Pending</CheckoutStatus>";
			params += "<PaymentStatus>Pending</PaymentStatus>";
			params += "<AmountPaid currencyID='EUR'>0.00</AmountPaid>";
			params += "<ExternalTransaction>";
			params += "<ExternalTransactionID>1</ExternalTransactionID>";
			params += "<ExternalTransactionTime>" + MpUtils.date2iso(new Date()) + "</ExternalTransactionTime>";
			params += "</ExternalTransaction>";

			// one ReviseCheckoutStatus per order
			for (OrderBundle orderBundle: ordersBundle.orderBundles) {
				String orderParams = params + "<OrderID>" + orderBundle.order_head.getCode() + "</OrderID>";
				xmlRequest("ReviseCheckoutStatus", orderParams);

				// clear the payment date and move "accepted" orders back to "standby"
				if (orderBundle.getOrder_head().getStatus().equals("accepted")) {
					orderBundle.getOrder_head().setStatus("standby");
				}

				// Payment dates are cleared on the head and on every row only after the request
				// for that order has returned, so a failing request leaves that order's local data
				// unchanged.
				orderBundle.getOrder_head().setDate_payment(null);

				for (Order_row order_row: orderBundle.getOrder_rows()) {
					order_row.setDate_payment(null);
				}
			}
		} catch (Exception ex) {
			exception("MP_SYS_ERROR", "setOrdersPaymentCancellation", ex);
		}

		
		return ret;
	}

	/**
	 * Queries GetFeedback for every order row with the buyer's user id and an OrderLineItemID made
	 * of item id and transaction id joined by a dash, for example 1234-5678. Entries whose Role is
	 * seller become feedback objects stored on the order head as indented JSON under objects.
	 */
	@Override
	public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
		GetFeedbackOrdersBundle ret = ordersBundle;
		try {
			JSONObject jParams = new JSONObject();
			jParams.put("DetailLevel", "ReturnAll");
			for (GetFeedbackOrderBundle orderBundle: ordersBundle.orderBundles) {
				// srFeedbacks collects across all rows of one order, and the head's feedbacks are
				// rewritten with the whole collection each time a row returns entries.
				JSONArray srFeedbacks = new JSONArray();
				JSONObject srFeedbacksContainer = new JSONObject();
				for (GetFeedback_order_row order_row: orderBundle.order_rows) {
					jParams.put("UserID", orderBundle.order_head.getBuyer_user_id());
					jParams.put("OrderLineItemID", order_row.getProduct_id() + "-" + order_row.getTransaction_id());
					// Application errors do not throw here; a response without PaginationResult,
					// or with zero entries, leaves the head unchanged.
					JSONObject eBayResponse = xmlRequest("GetFeedback", jParams, false);
					if (eBayResponse.has("PaginationResult") && eBayResponse.getJSONObject("PaginationResult").getInt("TotalNumberOfEntries") > 0) {
						// A single FeedbackDetail object and a list of them are both read as an
						// array, so one entry and many are handled the same way.
						JSONArray eBayFeedbacks = MpUtils.getJSONArray(eBayResponse.getJSONObject("FeedbackDetailArray").get("FeedbackDetail"));
						for (int i = 0; i < eBayFeedbacks.length(); i++) {
							JSONObject eBayFeedback = eBayFeedbacks.getJSONObject(i);
							if (eBayFeedback.getString("Role").toLowerCase().equals("seller")) {
								JSONObject srFeedback = new JSONObject();
								srFeedback.put("feedback_date", MpUtils.string2Date(eBayFeedback.getString("CommentTime")));
								srFeedback.put("from_name", eBayFeedback.getString("CommentingUser"));
								srFeedback.put("feedback", eBayFeedback.getString("CommentText"));
								// negative is a boolean: true when CommentType reads negative
								// ignoring case.
								srFeedback.put("negative", eBayFeedback.getString("CommentType").toLowerCase().equals("negative"));
								srFeedback.put("feedback_id", eBayFeedback.get("FeedbackID").toString());
								srFeedback.put("product_id", eBayFeedback.get("ItemID").toString());
								// TransactionID is optional in a feedback entry; without it the
								// key is left out rather than stored empty.
								if (eBayFeedback.has("TransactionID")) {
									srFeedback.put("transaction_id", eBayFeedback.get("TransactionID").toString());
								}
								srFeedback.put("product_title", MpUtils.getStringIfSet(eBayFeedback, "ItemTitle"));
								srFeedbacks.put(srFeedback);
							}
						}
						srFeedbacksContainer.put("objects", srFeedbacks);
						orderBundle.order_head.setFeedbacks(srFeedbacksContainer.toString(4));
					}
				}
			}
		} catch (Exception ex) {
			exception("MP_SYS_ERROR", "getFeedbacks", ex);
		}
		return ret;
	}

	public static boolean isGetChannelCategoriesSupported() {
		return true;
	}




    /**
     * Downloads the whole category tree with GetCategories and returns it as a flat list that
     * starts with a synthetic level-0 root built from MP_1ST_CATEGORY_TREE_ID and its name. Each
     * category gets a path id and a path name made by appending itself to its parent's stored path
     * with catIdPathSep and catNamePathSep.
     */
    public List<Channel_category> getChannelCategories() {

        CoreTimerStatistics coreStatistics = buildCoreTimerStatistics();

        List<Channel_category> ret = new ArrayList<>();

        try {
            coreStatistics.start("getChannelCategories");
                Channel_category srChannel_category = new Channel_category();
                srChannel_category.setChannel(credentialBundle.channel.getId());
                srChannel_category.setCategory_id(MP_1ST_CATEGORY_TREE_ID);
                srChannel_category.setName(MP_1ST_CATEGORY_TREE_NAME);
                srChannel_category.setIs_leaf(0);
                srChannel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID);
                srChannel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME);
                srChannel_category.setCategory_level(0);

                ret.add(srChannel_category);

                // Paths seen so far, keyed by category id, so each child extends its parent's
                // path; a parent must come before its children in the response for its prefix to
                // be found.
                HashMap<String, String> path_ids = new HashMap<>();
                HashMap<String, String> path_names = new HashMap<>();

                JSONObject jParams = new JSONObject();
                jParams.put("DetailLevel", "ReturnAll");
                jParams.put("ViewAllNodes", true);

                EbayXmlRequest ebayXmlRequest = new EbayXmlRequest("GetCategories", jParams);
                ebayXmlRequest.setCommunicationTimeout(communicationTimeout * 5); // we call ebay with longer communicationTimeout and connectionTimeout cause this call can last long
                ebayXmlRequest.setConnectionTimeout(connectionTimeout * 5);

                coreStatistics.addMessage("we call ebay with longer communicationTimeout ({}) and connectionTimeout ({}) cause this call can last long", ebayXmlRequest.getCommunicationTimeout().get(), ebayXmlRequest.getConnectionTimeout().get());

                JSONObject eBayResponse = ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();

                JSONArray eBayCategories = MpUtils.getJSONArray(eBayResponse.getJSONObject("CategoryArray").get("Category"));
                coreStatistics.addMessage("ebay returned {} categories", eBayCategories.length());

                for (int i = 0; i < eBayCategories.length(); i++) {
                    JSONObject eBayCategory = eBayCategories.getJSONObject(i);
                    srChannel_category = new Channel_category();
                    srChannel_category.setChannel(credentialBundle.channel.getId());
                    String category_id = eBayCategory.get("CategoryID").toString();
                    String category_name = eBayCategory.get("CategoryName").toString();
                    srChannel_category.setCategory_id(category_id);
                    srChannel_category.setCategory_level(eBayCategory.getInt("CategoryLevel"));
                    srChannel_category.setName(category_name);
                    // is_leaf is 1 only when LeafCategory is present and true.
                    srChannel_category.setIs_leaf((eBayCategory.has("LeafCategory") && eBayCategory.getBoolean("LeafCategory") ? 1 : 0));
                    // CategoryParentID may be one value or an array, and only the first entry is
                    // used. A category that names itself as parent is top level and hangs under
                    // the synthetic root: its path is the root id, the separator and its own id.
                    JSONArray categoryParentIds = MpUtils.getJSONArray(eBayCategory.get("CategoryParentID"));
                    String parent_id = categoryParentIds.get(0).toString();
                    if (!parent_id.equals(category_id)) {
                        srChannel_category.setParent_id(parent_id);
                        String path_id = path_ids.get(parent_id) + catIdPathSep + category_id;
                        srChannel_category.setPath_id(path_id);
                        String path_name = path_names.get(parent_id) + catNamePathSep + category_name;
                        srChannel_category.setPath_name(path_name);
                    } else {
                        srChannel_category.setParent_id(MP_1ST_CATEGORY_TREE_ID);
                        srChannel_category.setPath_id(MP_1ST_CATEGORY_TREE_ID + catIdPathSep + category_id);
                        srChannel_category.setPath_name(MP_1ST_CATEGORY_TREE_NAME + catNamePathSep + category_name);
                    }

                    // Stored after the path is set, so its own children found later in the list
                    // can extend it.
                    path_ids.put(category_id, srChannel_category.getPath_id());
                    path_names.put(category_id, srChannel_category.getPath_name());

                    ret.add(srChannel_category);
                }

            return ret;

        } catch (MarketplaceException ex) {
            // A MarketplaceException keeps its original message in the wrapper; any other error is
            // wrapped with an empty message and kept as the cause.
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getChannelCategories", ex.getOriginalMessage(), ex);
        } catch (Exception ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getChannelCategories", "", ex);
        } finally {
            coreStatistics.stop();
        }
    }

    /**
     * Collects mailbox messages and member messages into one map keyed by message id.
     * GetMyMessages runs first, so a member message whose id is already in the map updates that
     * entry instead of adding a second one. Failures go to exception, and the map's values come
     * back in no particular order.
     */
    public List<Shop_message> getMessages(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
        HashMap<String, Shop_message> messagesById = new HashMap<>();

        try {

            getMyMessages(fromDate, toDate, messagesById);

            getMemberMessages(fromDate, toDate, messagesById);

        } catch (Exception ex) {
            exception("MP_SYS_ERROR", "getMessages", ex);
        }
        return new ArrayList<>(messagesById.values());
    }

    /**
     * Fills each order row with its item's primary category and picture through one GetItem per
     * row, limited by OutputSelector to those two parts. Application errors come back in the
     * response instead of being thrown.
     */
    @Override
    public OrdersBundle getOrdersItemsInfos(SystemBundle systemBundle, OrdersBundle ordersBundle) {
        try {

            for (OrderBundle orderBundle : ordersBundle.orderBundles) {
                for (Order_row order_row : orderBundle.getOrder_rows()) {
                    JSONObject jParams = new JSONObject();
                    jParams.put("TransactionID", order_row.getTransaction_id());
                    jParams.put("ItemID", order_row.getProduct_id());

                    JSONArray outputSelector = new JSONArray();
                    outputSelector.put("PrimaryCategory");
                    outputSelector.put("PictureDetails");


                    jParams.put("OutputSelector", outputSelector);

                    JSONObject eBayResponse = xmlRequest("GetItem", jParams, false);

                    // The first error is written to the row's note as code, short message and long
                    // message, and the row gets MP_EMPTY_CATEGORY_ID as category.
                    if (eBayResponse.has("Errors")) {
                        order_row.setCategory_id(MP_EMPTY_CATEGORY_ID);
                        JSONArray errors = MpUtils.getJSONArray(eBayResponse.get("Errors"));
                        JSONObject error = errors.getJSONObject(0);
                        order_row.setNote(error.get("ErrorCode").toString() + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage"));
                    } else {
                        if (eBayResponse.has("Item")) {
                            JSONObject eBayItem = eBayResponse.getJSONObject("Item");
                            if (eBayItem.has("PrimaryCategory")) {

                                order_row.setCategory_id(MpUtils.getStringIfSet(eBayItem.getJSONObject("PrimaryCategory"), "CategoryID"));
                                order_row.setCategory_name(MpUtils.getStringIfSet(eBayItem.getJSONObject("PrimaryCategory"), "CategoryName"));

                            }
                            // PictureURL is set first; ExternalPictureURL then replaces it when
                            // present, because the current image URL is passed as the default.
                            if (eBayItem.has("PictureDetails")) {
                                order_row.setImage_url(MpUtils.getStringIfSet(eBayItem.getJSONObject("PictureDetails"), "PictureURL"));
                                order_row.setImage_url(MpUtils.getStringIfSet(eBayItem.getJSONObject("PictureDetails"), "ExternalPictureURL", order_row.getImage_url()));
                            }
                        } else {
                            // A response without Item also marks the row with the empty category
                            // id.
                            order_row.setCategory_id(MP_EMPTY_CATEGORY_ID);
                        }
                    }
                }
            }
            return ordersBundle;

        } catch (RuntimeException ex) {
            // A runtime error aborts the remaining rows and is wrapped as MP_SYS_ERROR; rows
            // already processed keep their new values.
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".getOrdersItemsInfos", ex);
        }
    }

    /**
     * Lists the field names a user may not edit for an entity, matched by simple class name; any
     * other class name gives an empty list.
     */
    public static List<String> getUneditableProperties(String className) {
        List<String> ret = new ArrayList<>();

        if (className.equals(Order_head.class.getSimpleName())) {
            ret.add("code");
            ret.add("code_number");
            ret.add("currency");
            ret.add("buyer_name");
            ret.add("buyer_user_id");
            ret.add("buyer_email");
            ret.add("buyer_token");
            ret.add("buyer_address1");
            ret.add("buyer_address2");
            ret.add("buyer_city");
            ret.add("buyer_zip");
            ret.add("buyer_province");
            ret.add("buyer_country");
            ret.add("buyer_phone");
            ret.add("buyer_name_dd");
            ret.add("buyer_address1_dd");
            ret.add("buyer_address2_dd");
            ret.add("buyer_city_dd");
            ret.add("buyer_zip_dd");
            ret.add("buyer_province_dd");
            ret.add("buyer_country_dd");
            ret.add("buyer_phone_dd");
            ret.add("buyer_checkout_message");
            ret.add("buyer_fiscal_code");
            ret.add("date_order");
            ret.add("date_payment");
            ret.add("price");
            ret.add("price_discount");
            ret.add("cod_price");
            ret.add("payment_code");
            ret.add("paypal_transaction_id");
            ret.add("paypal_fee");
            ret.add("date_shipping");
            ret.add("shipping_insurance_price");
            ret.add("courier_code");
            ret.add("shipping_price");
            ret.add("status");
            ret.add("status_message");
            ret.add("courier_code");
            ret.add("feedbacks");
            ret.add("shipping_code");
            ret.add("marketplace_fee");
        } else if (className.equals(Order_row.class.getSimpleName())) {
            ret.add("cod_price");
            ret.add("marketplace_fee");
            ret.add("courier_code");
            ret.add("shipping_insurance_price");
            ret.add("shipping_price");
            ret.add("shipping_note");
            ret.add("date_shipping");
            ret.add("shipping_code");
            ret.add("price");
            ret.add("price_total");
            ret.add("product_id");
            ret.add("quantity");
            ret.add("sku");
            ret.add("title");
            ret.add("transaction_id");
            ret.add("image_url");
            ret.add("vat_perc");
        } else if (className.equals(Credential.class.getSimpleName())) {
            ret.add("marketplace_app_id");
            ret.add("token");
        } else if (className.equals(Shop_message.class.getSimpleName())) {
            ret.add("message_id");
            ret.add("message_date");
            ret.add("message");
            ret.add("subject");
            ret.add("from_name");
            ret.add("from_email");
            ret.add("to_name");
            ret.add("message_info");
            ret.add("expiration_date");
            ret.add("is_read");
        } else if (className.equals(Channel_category.class.getSimpleName())) {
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

    /**
     * Declares the four GPSR setting groups, each with an empty constraint map.
     */
    public static Map<String, Map<String, FieldSettingConstraint>> getGpsrSettingKeys() {
        Map<String, Map<String, FieldSettingConstraint>> res = new HashMap<>();
        res.put("gpsr_manufacturer", new HashMap<>());
        res.put("gpsr_responsible_persons", new HashMap<>());
        res.put("gpsr_product_safety", new HashMap<>());
        res.put("gpsr_hazmat", new HashMap<>());
        return res;
    }

    /**
     * Fills the field constraints of a setting object according to its runtime type and returns
     * the same object. Each FieldSettingConstraint is built as (enabled, readonly, defaultValue,
     * allowBlank), the order in which the copy loop below reads the fields back. A type not listed
     * here gets an empty constraint map.
     */
    public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) throws Exception {
        ParsedEntity ret = parsedEntity;
        Map<String, FieldSettingConstraint> fc = new HashMap<>();

        if (parsedEntity instanceof MarkupSetting) {
            fc.put("accept_offer", new FieldSettingConstraint(true, false, false, true));
            fc.put("accept_offer_max", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("accept_offer_min", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("round_digit", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("round_decimal_up", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_paypal_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_fixed", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("paypal_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fc.put("include_marketplace_fee", new FieldSettingConstraint(true, false, true, true));
            fc.put("include_vat_marketplace_fee", new FieldSettingConstraint(true, false, false, true));
            fc.put("include_vat_price", new FieldSettingConstraint(true, false, true, true));
            // The use_lowest_price group is declared disabled; the other markup fields are enabled
            // and allow blanks.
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
            fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
            fc.put("payment_codes", new FieldSettingConstraint(true, false, new ArrayList<String>(), false));
            fc.put("paypal_autopay", new FieldSettingConstraint(true, false, false, true));
            fc.put("paypal_email", new FieldSettingConstraint(true, false, "", true));
            fc.put("payment_instruction", new FieldSettingConstraint(true, false, "", true));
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

            // Shipping constraints are set per detail: the first detail uses fcDetails as it is,
            // and the remaining ones use a modified copy.
            Map<String, FieldSettingConstraint> fcDetails = new HashMap<>();
            List<ShippingSettingDetail> details = new ArrayList<>();
            ShippingSettingDetail shippingSettingDetail = new ShippingSettingDetail();

            fcDetails.put("is_enabled", new FieldSettingConstraint(true, false, true, true));
            fcDetails.put("is_international", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee_in_product_price", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("delivery_days_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("fee_additional_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee_from_catalog", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("is_shipping_discount_option_national_promo", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("is_shipping_discount_option_international_promo", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("include_vat", new FieldSettingConstraint(true, false, false, true));
            fcDetails.put("shipping_fee", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("shipping_fee_additional", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("vat_perc", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("cod_cost", new FieldSettingConstraint(true, false, 0.0, true));
            fcDetails.put("shipping_code", new FieldSettingConstraint(true, false, "", false));
            fcDetails.put("shipping_discount_option_national", new FieldSettingConstraint(true, false, "", true));
            fcDetails.put("shipping_discount_option_international", new FieldSettingConstraint(true, false, "", true));
            fcDetails.put("delivery_days", new FieldSettingConstraint(true, false, 0, true));
            fcDetails.put("include_locations", new FieldSettingConstraint(true, false, new ArrayList<String>(), true));
            fcDetails.put("exclude_locations", new FieldSettingConstraint(true, false, new ArrayList<String>(), true));
            shippingSettingDetail.setFieldConstraints(fcDetails);
            details.add(shippingSettingDetail);

            Map<String, FieldSettingConstraint> _fcDetails = new HashMap<>();
            shippingSettingDetail = new ShippingSettingDetail();
            // A field-by-field copy, so the changes below leave the first detail's constraints
            // untouched.
            for (Map.Entry<String, FieldSettingConstraint> e : fcDetails.entrySet()) {
                FieldSettingConstraint f = e.getValue();
                _fcDetails.put(e.getKey(), new FieldSettingConstraint(f.enabled, f.readonly, f.defaultValue, f.allowBlank));
            }
            // For the extra details: disabled by default, shipping_code may be blank, and cod_cost
            // and shipping_fee_in_product_price are not editable.
            _fcDetails.get("is_enabled").defaultValue = false;
            _fcDetails.get("shipping_code").allowBlank = true;
            _fcDetails.get("cod_cost").enabled = false;
            _fcDetails.get("shipping_fee_in_product_price").enabled = false;
            shippingSettingDetail.setFieldConstraints(_fcDetails);
            // The same ShippingSettingDetail object is added five times, giving six details in all
            // whose last five share one object, so a change to one of them shows in all five.
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            details.add(shippingSettingDetail);
            ((ShippingSetting) parsedEntity).setDetails(details);
        } else if (parsedEntity instanceof TemplateSetting) {
            fc.put("template", new FieldSettingConstraint(true, false, "", true));
        } else if (parsedEntity instanceof TitleSetting) {
            fc.put("title_format", new FieldSettingConstraint(true, false, "#Title#", true));
            fc.put("title_first_upper_case", new FieldSettingConstraint(true, false, false, true));
        } else if (parsedEntity instanceof PolicySetting) {
            fc.put("marketplace_rule", new FieldSettingConstraint(true, false, "", true));
            fc.put("return_policy", new FieldSettingConstraint(true, false, "", false));
            fc.put("return_days", new FieldSettingConstraint(true, false, 0, false));
            fc.put("shipped_from_country", new FieldSettingConstraint(true, false, "", false));
            fc.put("shipped_from_description", new FieldSettingConstraint(true, false, "", false));
            fc.put("item_note", new FieldSettingConstraint(false, false, "", true));
        } else if (parsedEntity instanceof ShopCatalogSetting) {
            fc.put("image_url_replacement", new FieldSettingConstraint(true, false, false, true));
        }

        ret.setFieldConstraints(fc);

        return ret;
    }

    /**
     * Number of listings per batch that this driver asks its caller to send.
     */
    public static Integer getPreferredListingBatchSize() throws Exception {
        return 4000;
    }


    /**
     * Works only in async mode, in two phases told apart by the session data. An empty session
     * starts the work and returns the listings rejected before sending; a non-empty session is a
     * poll that returns whatever batches finished since the last poll.
     */
    public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) {
        if(!asyncMode || systemBundle==null)
            throw buildMarketplaceException("MP_APP_ERROR","setListingsActions","Synchronous call not supported");

        // Empty session data means no run is in progress, so this call starts one.
        if(systemBundle.getAsyncSessionData().isEmpty()) {
            // Placeholder attributes need both the request's flag and the credential's flag.
            createAttributePlaceholder=systemBundle.getCreateAttributePlaceholder() && ebayExtraInfo.isCreateAttributePlaceholderCredential();
            // Rejected listings are removed from listingsBundle here and returned already marked
            // done, so only the remaining ones are batched below.
            ListingsBundle ret=avoidFatalOnSetListings(listingsBundle);
            if(listingsBundle.getListingBundles().isEmpty()) return ret;

            try {
                // At least one thread, even when maxThread is zero or negative.
                setListingActionsExecutor = Executors.newFixedThreadPool(Math.max(1,maxThread));
                setListingActionsBlockingQueue = new LinkedBlockingQueue<>();
                systemBundle.setSupportsPartialResults(true);
                // This marker tells later calls that a session is running; polling continues until
                // a poll clears it.
                systemBundle.setAsyncSessionData("isThreadRunning");

                // Batch sizes differ by action: close and delete send 10 listings per EndItems
                // call, update sends one per ReviseItem, insert sends 5 per AddItems. Close and
                // delete share the end-item action, and the supplier is called once per batch so
                // each Runnable gets its own action object.
                buildSetListingRunnable(listingsBundle,"close",10,this::buildCloseListingAction).forEach(setListingActionsExecutor::submit);
                buildSetListingRunnable(listingsBundle,"delete",10,this::buildCloseListingAction).forEach(setListingActionsExecutor::submit);
                buildSetListingRunnable(listingsBundle,"update",1,() -> this.buildUpdateListingAction(listingsBundle.getCountries_iso_2(), listingsBundle.getLocCountryMap())).forEach(setListingActionsExecutor::submit);
                buildSetListingRunnable(listingsBundle,"insert",5,() -> this.buildInsertListingAction(listingsBundle.getCountries_iso_2(), listingsBundle.getLocCountryMap())).forEach(setListingActionsExecutor::submit);

                return ret;
            } finally {
                // shutdown lets the submitted batches finish but accepts no new ones, so
                // isTerminated turns true once the last batch has queued its listings.
                if(setListingActionsExecutor!=null) setListingActionsExecutor.shutdown();
            }

        }
        else {
            // The termination check comes before the drain: once the pool has terminated every
            // batch has already queued its listings, so the drain below empties the queue and
            // clearing the marker leaves no result behind.
            if(setListingActionsExecutor==null || setListingActionsExecutor.isTerminated()) systemBundle.setAsyncSessionData("");
            try {
                ListingsBundle ret = new ListingsBundle();
                ret.setListingBundles(new ArrayList<>());
                ret.setIs_for_channel_only(true);
                // drainTo moves everything queued so far; listings queued after this point are
                // returned by the next poll.
                setListingActionsBlockingQueue.drainTo(ret.getListingBundles());
                // Workers leave listings as waiting; they become done only when handed back here.
                ret.getListingBundles().forEach(lb->lb.getListing().setStatus("done"));
                return ret;
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Besides the superclass cleanup, interrupts running listing batches with shutdownNow and
     * drops the pool, so a later poll finds a null pool and clears the session marker.
     */
    @Override
    public synchronized void close() {
        super.close();
        if(setListingActionsExecutor!=null) {
            setListingActionsExecutor.shutdownNow();
            setListingActionsExecutor = null;
        }
    }

    /**
     * Picks the listings with the given action and splits them with Lists.partition into chunks of
     * at most partition elements: 23 inserts with partition 5 give chunks of 5, 5, 5, 5 and 3.
     * Each chunk is wrapped in a Runnable with a fresh action from the supplier.
     */
    private Stream<Runnable> buildSetListingRunnable(ListingsBundle listingsBundle, String action, int partition, Supplier<DoListingAction> doListingSupplier){
        List<List<ListingBundle>> listingBundleListPartitioned= Lists.partition(listingsBundle.getListingBundles().stream().filter(lb -> lb.getListing().getAction().equals(action)).collect(Collectors.toList()),partition);
        return listingBundleListPartitioned.stream().map(lbs -> listingsActionThreadDefine2(lbs, doListingSupplier.get()));
    }

    /**
     * Reads the listings of all given channels, keyed by channel code, without descriptions.
     */
    public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
        HashMap<String, Channel> channelsMap = new HashMap<>();
        for (Channel channel : channels) {
            channelsMap.put(channel.getChannel_code(), channel);
        }
        return unifiedGetListings(systemBundle, channelsMap, EbayGetExtendedListing.GetSellerOutput._withoutDescription);
    }

    /**
     * Reads the listings of this credential's channel, with descriptions.
     */
    public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
        HashMap<String, Channel> channelsMap = new HashMap<>();
        channelsMap.put(credentialBundle.getChannel().getChannel_code(), credentialBundle.getChannel());
        return unifiedGetListings(systemBundle, channelsMap, EbayGetExtendedListing.GetSellerOutput._withDescription);
    }

    /**
     * Resolves every shop category path to an eBay store category id, creating missing store
     * categories level by level. The dictionary is the shared cache from
     * getMpStoreCategoriesMapByName, so categories created here are found by later rows and later
     * calls.
     */
    public Shop_category_mapsBundle mapShopCategories(SystemBundle systemBundle, Shop_category_mapsBundle shop_category_mapsBundle){
        if (simulationMode) {
            return mapShopCategories_simulation(shop_category_mapsBundle);
        }
        // The session marker reads at work after the first call and gains a dot for each call made
        // while it is set; with ten or more dots the call fails. The finally block resets it to
        // empty.
        systemBundle.setAsyncSessionData(systemBundle.getAsyncSessionData() + (systemBundle.getAsyncSessionData().equals("") ? "at work" : "."));
        try {
            if (systemBundle.getAsyncSessionData().replace("at work","").length() >= 10)
                throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".getSellerProfileRules", "too many retries on mapShopCategories");

            Map<String, JSONObject> mpShopCategoryDictionary=getMpStoreCategoriesMapByName();
            String keySep="|||";
            for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {
                String cat1="";
                String cat2="";
                String cat3="";

                // Each level is cut to shopCategoryMaxLen, lowercased and trimmed, so it can match
                // the dictionary keys, which are built from lowercased store names.
                cat1=(shop_category_map.getShop_category1().length()>shopCategoryMaxLen) ? shop_category_map.getShop_category1().substring(0,shopCategoryMaxLen) : shop_category_map.getShop_category1() ;
                cat1=cat1.toLowerCase().trim();

                cat2=(shop_category_map.getShop_category2().length()>shopCategoryMaxLen) ? shop_category_map.getShop_category2().substring(0,shopCategoryMaxLen) : shop_category_map.getShop_category2();
                cat2=cat2.toLowerCase().trim();

                cat3=(shop_category_map.getShop_category3().length()>shopCategoryMaxLen) ? shop_category_map.getShop_category3().substring(0,shopCategoryMaxLen) : shop_category_map.getShop_category3();
                cat3=cat3.toLowerCase().trim();

                // Empty levels are left out of the key: Shoes, Running Shoes and an empty third
                // level give shoes|||running shoes.
                String key=cat1+(cat2.isEmpty()?"":(keySep+cat2))+(cat3.isEmpty()?"":(keySep+cat3));
                if (mpShopCategoryDictionary.containsKey(key)) {
                    shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());
                    continue;
                }
                // Two more lookups read dashes as spaces and spaces as dashes, so running-shoes
                // also finds running shoes and the other way round.
                if (mpShopCategoryDictionary.containsKey(key.replaceAll("-"," "))) {
                    shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key.replaceAll("-"," ")).get("CategoryID").toString());
                    continue;
                }
                if (mpShopCategoryDictionary.containsKey(key.replaceAll(" ","-"))) {
                    shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key.replaceAll(" ","-")).get("CategoryID").toString());
                    continue;
                }



                String keyLevel1=cat1;
                if(mpShopCategoryDictionary.containsKey(keyLevel1)){
                    // When the first level already exists and is one of the catch-all names altro,
                    // other, autre, sonstiges or otra, the whole path is mapped to that first
                    // level and no sub-category is created.
                    if(keyLevel1.equalsIgnoreCase("altro") || keyLevel1.equalsIgnoreCase("other") || keyLevel1.equalsIgnoreCase("autre") || keyLevel1.equalsIgnoreCase("sonstiges") || keyLevel1.equalsIgnoreCase("otra")){
                        shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(keyLevel1).get("CategoryID").toString());
                        continue;
                    }
                } else {
                    // A missing first level is created at the top with -999 as parent id. A null
                    // result ends the method at once, leaving this and all later maps without an
                    // id.
                    final JSONObject mpShopCategory=createShopCategory("-999",cat1);
                    if(mpShopCategory==null)return shop_category_mapsBundle;
                    mpShopCategoryDictionary.put(keyLevel1, mpShopCategory);
                    if(keyLevel1.equals(key)){
                        shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());
                        continue;
                    }
                }

                // The second level is created under the first level's id when it is missing; if
                // that completes the key the row is done.
                String keyLevel2=keyLevel1+keySep+cat2;
                if(!mpShopCategoryDictionary.containsKey(keyLevel2)) {
                    final JSONObject mpShopCategory=createShopCategory(mpShopCategoryDictionary.get(keyLevel1).get("CategoryID").toString(),cat2);
                    if(mpShopCategory==null)return shop_category_mapsBundle;
                    mpShopCategoryDictionary.put(keyLevel2, mpShopCategory);
                    if(keyLevel2.equals(key)){
                        shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());
                        continue;
                    }
                }

                // The remaining level is created under the second-level category, and the full key
                // is mapped to the new category.
                final JSONObject mpShopCategory=createShopCategory(mpShopCategoryDictionary.get(keyLevel2).get("CategoryID").toString(),cat3);
                if(mpShopCategory==null)return shop_category_mapsBundle;
                mpShopCategoryDictionary.put(key, mpShopCategory);
                shop_category_map.setShop_category_id(mpShopCategoryDictionary.get(key).get("CategoryID").toString());

            }

            return shop_category_mapsBundle;
        }
        finally {
            systemBundle.setAsyncSessionData("");
        }

    }
    /**
     * Reads the allowed dispatch times from GeteBayDetails and returns them in ascending order. On
     * a runtime error it logs and falls back to a fixed list of day counts; whether the log is a
     * warning or an error depends on the credential status and on certain codes appearing in the
     * message.
     */
    public List<Integer> getDeliveryDays() {
        try {
            final List<Integer> ret = new ArrayList<>();
            final JSONObject jParams = new JSONObject();
            jParams.put("DetailName", "DispatchTimeMaxDetails");
            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("DispatchTimeMaxDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "DispatchTimeMaxDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    ret.add(detail.getInt("DispatchTimeMax"));
                }
            }
            Collections.sort(ret);
            return ret;
        } catch (RuntimeException ex){
            String message;
            // A MarketplaceException is logged by its original message, any other exception by
            // getMessage.
            if(ex instanceof MarketplaceException me){
                message=me.getOriginalMessage();
            }else {
                message=ex.getMessage();
            }

            if (credentialBundle.getCredential().getStatus().equals("valid")) {
                if (message.contains("21916013") || message.contains("930") || message.contains("841"))
                    logger.warn("error during getDeliveryDays: {}", message, ex);
                else
                    logger.error("error during getDeliveryDays: {}", message, ex);
            }else logger.warn("error during getDeliveryDays: {}", message, ex);

            // The fixed fallback list returned whenever the call fails.
            return List.of(1,2,3,4,5,6,7,10,15,20,30,40);
        }
    }

    /**
     * Maps each PaymentOptionDetails entry to a Channel_payment of this credential's channel, with
     * PaymentOption as code and Description as name; errors go to exception.
     */
    public List<Channel_payment> getChannelPaymentModes() throws Exception{
        final List<Channel_payment> ret = new ArrayList<>();
        final JSONObject jParams = new JSONObject();
        try {
            jParams.put("DetailName", "PaymentOptionDetails");
            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("PaymentOptionDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "PaymentOptionDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    final Channel_payment channel_payment=new Channel_payment();
                    channel_payment.setChannel(credentialBundle.getChannel().getId());
                    channel_payment.setChannel_code(detail.get("PaymentOption").toString());
                    channel_payment.setName(detail.get("Description").toString());
                    ret.add(channel_payment);
                }
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR","getChannelPaymentModes", ex);
        }

        return ret;
    }

    /**
     * Same as the payment modes, for ShippingServiceDetails; ShippingServiceID becomes the channel
     * code.
     */
    public List<Channel_shipping> getChannelShippingModes() throws Exception{
        final List<Channel_shipping> ret = new ArrayList<>();
        final JSONObject jParams = new JSONObject();
        try {
            jParams.put("DetailName", "ShippingServiceDetails");
            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("ShippingServiceDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "ShippingServiceDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    // Only services whose ValidForSellingFlow reads true, ignoring case, are kept.
                    if (MpUtils.getStringIfSet(detail, "ValidForSellingFlow").equalsIgnoreCase("true")) {
                        final Channel_shipping channel_shipping=new Channel_shipping();
                        channel_shipping.setChannel(credentialBundle.getChannel().getId());
                        channel_shipping.setChannel_code(detail.get("ShippingServiceID").toString());
                        channel_shipping.setName(detail.get("Description").toString());
                        ret.add(channel_shipping);
                    }
                }
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR","getChannelShippingModes", ex);
        }

        return ret;
    }

    /**
     * Requests ship-to locations and excluded locations in one GeteBayDetails call and merges them
     * by location code. A code found in both lists ends up inclusive and exclusive; a code found
     * only among exclusions is exclusive only.
     */
    public List<Channel_shipping_location> getChannelShippingLocations() throws Exception{
        final List<Channel_shipping_location> ret = new ArrayList<>();
        final HashMap<String, Channel_shipping_location> map=new HashMap<>();
        final JSONObject jParams = new JSONObject();
        try {
            JSONArray jsonArray=new JSONArray();
            jsonArray.put("ShippingLocationDetails");
            jsonArray.put("ExcludeShippingLocationDetails");
            jParams.put("DetailName", jsonArray);

            final JSONObject eBayResponse= xmlRequest("GeteBayDetails",jParams);
            if (eBayResponse.has("ShippingLocationDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "ShippingLocationDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    final Channel_shipping_location channel_shipping_location=new Channel_shipping_location();
                    channel_shipping_location.setChannel(credentialBundle.getChannel().getId());
                    channel_shipping_location.setMarketplace(credentialBundle.getChannel().getMarketplace());
                    channel_shipping_location.setChannel_code(detail.get("ShippingLocation").toString());
                    channel_shipping_location.setName(detail.get("Description").toString());
                    channel_shipping_location.setExclusive(0);
                    channel_shipping_location.setInclusive(1);
                    // codes of up to two characters are countries, longer ones are regions
                    channel_shipping_location.setZone_type((channel_shipping_location.getChannel_code().length()<=2 ? "country" : "region"));

                    ret.add(channel_shipping_location);
                    // The map lets the exclusion pass flag the same object already in ret rather
                    // than adding a second entry.
                    map.put(channel_shipping_location.getChannel_code(), channel_shipping_location);
                }
            }
            if (eBayResponse.has("ExcludeShippingLocationDetails")) {
                final JSONArray details= MpUtils.getJSONArray(eBayResponse, "ExcludeShippingLocationDetails");
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail= details.getJSONObject(i);
                    final String code=detail.get("Location").toString();
                    // A known code keeps its inclusive flag and is additionally marked exclusive.
                    if(map.containsKey(code)){
                        map.get(code).setExclusive(1);
                    }
                    else {
                        final Channel_shipping_location channel_shipping_location=new Channel_shipping_location();
                        channel_shipping_location.setChannel(credentialBundle.getChannel().getId());
                        channel_shipping_location.setMarketplace(credentialBundle.getChannel().getMarketplace());
                        channel_shipping_location.setChannel_code(code);
                        channel_shipping_location.setName(detail.get("Description").toString());
                        channel_shipping_location.setExclusive(1);
                        channel_shipping_location.setInclusive(0);
                        // Zone type follows the rule used for ship-to locations: two characters or
                        // fewer, such as IT, is a country; anything longer is a region.
                        channel_shipping_location.setZone_type( (channel_shipping_location.getChannel_code().length()<=2 ? "country" : "region"));
                        ret.add(channel_shipping_location);
                    }
                }
            }
        } catch (Exception ex) {
            exception("MP_SYS_ERROR","getChannelShippingLocations", ex);
        }

        return ret;
    }

    /**
     * Returns profile id to profile name for one profile family, chosen by substrings of the
     * lowercased type. Shipping discount profiles come from GetShippingDiscountProfiles; shipping,
     * payment and return policies come from the seller profile preferences of GetUserPreferences.
     */
    @Override
    public HashMap<String, String> getSellerProfileRules(String _profileType) {
        JSONArray profiles = null;
        try {
            final String profileType = _profileType.toLowerCase();
            // Tested before the plain shipping branch because shipping_discount_option also
            // contains shipping.
            if (profileType.contains("shipping_discount_option")) {
                final HashMap<String, String> ret = new HashMap<>();
                final JSONObject eBayResponse = xmlRequest("GetShippingDiscountProfiles");
                profiles = MpUtils.getJSONArray(MpUtils.getObjIfSet(eBayResponse, "FlatShippingDiscount"), "DiscountProfile");

                for (int i = 0; i < profiles.length(); i++) {
                    final JSONObject profile = profiles.getJSONObject(i);
                    final long id = profile.getLong("DiscountProfileID");
                    // A missing name is replaced by a generated label containing the id.
                    final String discountProfileName = profile.optString("DiscountProfileName", ("discount profile name for id " + Long.toString(id)));
                    ret.put(Long.toString(id), discountProfileName);
                }
                return ret;
            } else if (profileType.contains("shipping") || profileType.contains("payment") || profileType.contains("return") || profileType.contains("policy")) {
                // Return and policy types map to RETURN_POLICY; any other type is compared as
                // given, ignoring case, so payment matches PAYMENT.
                String ebayProfileType = profileType.contains("return") || profileType.contains("policy") ? "RETURN_POLICY" : profileType;

                final JSONObject params = new JSONObject();
                params.put("ShowSellerProfilePreferences", true);
                final JSONObject eBayResponse = xmlRequest("GetUserPreferences", params);
                profiles = MpUtils.getJSONArray(MpUtils.getObjIfSet(MpUtils.getObjIfSet(eBayResponse, "SellerProfilePreferences"), "SupportedSellerProfiles"), "SupportedSellerProfile");

                final HashMap<String, String> ret = new HashMap<>();
                for (int i = 0; i < profiles.length(); i++) {
                    final JSONObject profile = profiles.getJSONObject(i);

                    // Profiles of other types in the same answer are skipped.
                    if (profile.optString("ProfileType", "").compareToIgnoreCase(ebayProfileType) == 0) {
                        final long id = profile.getLong("ProfileID");
                        final String profileName = profile.optString("ProfileName", id + " profile name");
                        ret.put(Long.toString(id), profileName);
                    }
                }
                return ret;
            }

            // MarketplaceException is unchecked, since this method declares no throws, so this
            // lands in the catch below and an unknown type ends as a logged empty map.
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".getSellerProfileRules", "unknow profileType");
        } catch (RuntimeException ex) {
            String message;
            if(ex instanceof MarketplaceException me){
                message=me.getOriginalMessage();
            }else {
                message=ex.getMessage();
            }

            if (credentialBundle.getCredential().getStatus().equals("valid")) {
                if (message.contains("21916013") || message.contains("930"))
                    logger.warn("error during getSellerProfileRules({}): {}", _profileType, message, ex);
                else
                    logger.error("error during getSellerProfileRules({}): {}", _profileType, message, ex);
            }else logger.warn("error during getSellerProfileRules({}): {}", _profileType, message, ex);


            // Any runtime failure ends here with an empty map rather than an exception.
            return new HashMap<>();
        }
    }

    /**
     * Fills each bundle through getMpCategoryAttributes, which serves cached categories and
     * fetches the others.
     */
    public void getCategoriesAttributes(List<ChannelCategoryBundle> cbs) {
        for(ChannelCategoryBundle cb: cbs){
            try {
                getMpCategoryAttributes(cb);
            }
            catch (Exception ex){
                // a failing category does not stop the others
            }
        }

    }

    /**
     * Delegates to the no-argument getSessionId; systemBundle is not used.
     */
    public CredentialBundle getSessionId(SystemBundle systemBundle) throws Exception {
        return getSessionId();
    }




	/*
	 * Getting a token for the supplied credential in eBay has two parts.
	 * Part 1: Call Get Session ID API to return sessionID and Sign In URL.
	 * Part 2: Then use returned sessionID to call FetchToken API and get token.
	 */
	public CredentialBundle getSessionId()
	{
		// The current token is saved so the finally block can restore it however the loop ends.
		String _token=apiCredentials.getCredentialBundle().credential.getToken();
		// Allows one retry: when the first failure mentions revoked, the token is blanked and the
		// call repeated; any other failure, or a second one, is wrapped as MP_SYS_ERROR.
		boolean firstCall=true;
		try
		{
			while(true)
			{
				try
				{
					JSONObject jParams=new JSONObject();
					// The RuName is looked up by the credential's marketplace_app_id, which the
					// constructor fills when it is empty.
					jParams.put("RuName", this.ruNames.get(this.credentialBundle.credential.getMarketplace_app_id()));
					JSONObject eBayResponse=this.xmlRequest("GetSessionID",jParams);

					String sessionId=eBayResponse.get("SessionID").toString();
					this.credentialBundle.setSessionId(sessionId);
					// The sign-in address combines the sign-in server, the RuName and the new
					// session id; session id and address are both stored on the bundle that is
					// returned.
					this.credentialBundle.setSignInUrl(this.apiCredentials.getSignInServer()+"/ws/eBayISAPI.dll?SignIn&runame="+this.ruNames.get(this.credentialBundle.credential.getMarketplace_app_id())+"&SessID="+sessionId);
					return this.credentialBundle;
				}
				/**
				 * even sessionID is new generated, but still there is special case which need exclude
				 * When user first time connect the eBay account, we need create production token which we might revoke the old one.
				 * We detect message saying if already has Auth token, we would set current credential token to "" and redo the getSessionId
				 */
				catch(MarketplaceException mex)
				{
					if(firstCall)
					{
						firstCall=false;
						if(mex.getOriginalMessage().contains("revoked"))
						{
							this.apiCredentials.getCredentialBundle().credential.setToken("");
							continue;
						}
					}
					throw this.buildMarketplaceException("MP_SYS_ERROR","getSessionId", "Unable to EbayDriver.getSessionId from credential "+this.credentialBundle.getCredential().getId(),mex);
				}
				catch(RuntimeException ex)
				{
					throw this.buildMarketplaceException("MP_SYS_ERROR","getSessionId", "Unable to EbayDriver.getSessionId from credential "+this.credentialBundle.getCredential().getId(),ex);
				}
			}
		}
		//reset token to real value no matter how the flow goes
		finally
		{
			this.apiCredentials.getCredentialBundle().credential.setToken(_token);
		}
	}

	/**
	 * Delegates to the no-argument getToken; systemBundle is not used.
	 */
	public CredentialBundle getToken(SystemBundle systemBundle) throws Exception {
		return getToken();
	}

	/*
	 * getToken function is to get token for supplied credential In eBay, it has two part.
	 * Part 1: Call Get Session ID API to return sessionID and Sign In URL.
	 * Part 2: Then use returned sessionID to call FetchToken API and get token.
	 */
	public CredentialBundle getToken() throws Exception
	{
		// _token starts as the current token and is replaced by the fetched one on success. The
		// finally block writes it into both credential objects, so that is where a new token gets
		// stored, and after a failure it restores the old token.
		String _token=this.apiCredentials.getCredentialBundle().credential.getToken();
		boolean firstCall=true;
		try
		{
			while(true)
			{
				try
				{
					JSONObject jParams=new JSONObject();
					// Uses the session id stored by getSessionId, so that call has to come first.
					jParams.put("SessionID", this.credentialBundle.getSessionId());
					JSONObject eBayResponse=this.xmlRequest("FetchToken",jParams);

					_token=eBayResponse.getString("eBayAuthToken");
					Date hardExpirationTime=MpUtils.string2Date(eBayResponse.getString("HardExpirationTime"));
					return this.credentialBundle;
				}
				catch(MarketplaceException mex)
				{
					// Same retry rule as getSessionId: one retry with a blanked token when the
					// first failure mentions revoked.
					if(firstCall)
					{
						firstCall=false;
						if(mex.getOriginalMessage().contains("revoked"))
						{
							this.apiCredentials.getCredentialBundle().credential.setToken("");
							continue;
						}
					}
					throw new MarketplaceException("MP_SYS_ERROR", "EbayDriver.getToken", "Unable to EbayDriver.getSessionId from credential "+this.credentialBundle.getCredential().getId(),mex);
				}
				catch(Exception ex)
				{
					this.exception("MP_SYS_ERROR","getToken",ex);
					throw new MarketplaceException("MP_SYS_ERROR","EbayDriver.getToken", "Unable to EbayDriver.getToken from credential "+this.credentialBundle.getCredential().getId(),ex);
				}
			}
		}
		finally
		{
			this.apiCredentials.getCredentialBundle().credential.setToken(_token);
			this.credentialBundle.credential.setToken(_token);
		}
	}
	//retrieve case open in the 30 days
	public JSONArray getCases() throws Exception
	{
		// Same 30-day window as the default order download.
		Calendar cal = Calendar.getInstance();
		Date to=cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, -30);
		Date from=cal.getTime();
		return this.getCases(from,to);
	}
	//retrieve case open in the specified date range
	public JSONArray getCases(Date fromDate, Date toDate) throws Exception
	{
		// Pages through the post-order case search for cases created in the range and collects
		// every member into one array. offset is used as a page number starting at 1, and the loop
		// stops once it reaches totalPages from the latest answer.
		JSONArray ret=new JSONArray();
		try
		{
			JSONObject params=new JSONObject();
			params.put("case_creation_date_range_from", MpUtils.date2iso(fromDate));
			params.put("case_creation_date_range_to", MpUtils.date2iso(toDate));
			Integer pageNumber=0;
			JSONObject eBayResponse;
			do
			{
				// Example: with totalPages 3 the requests use offset 1, 2 and 3, and the loop ends
				// after the third.
				params.put("offset",pageNumber=pageNumber+1);
				eBayResponse=this.rest("casemanagement/search",params);
				JSONArray members=eBayResponse.getJSONArray("members");
				for(int i=0;i<members.length();i++)
				{
					ret.put(members.get(i));
				}
			}
			//reiterate until we have page over numbers
			while(pageNumber<eBayResponse.getJSONObject("paginationOutput").getInt("totalPages"));
			int i=23;
		}
		catch(Exception ex)
		{
			// Errors go to exception; cases collected before the failure stay in ret.
			this.exception("MP_SYS_ERROR","getCases",ex);
		}
		return ret;
	}
	//retrieve a single case by its id
	public JSONObject getCase(String caseId) throws Exception
	{
		JSONObject ret=new JSONObject();
		try
		{
			JSONObject params=new JSONObject();
			// A GET with no query and an empty payload, returning the case JSON as it is.
			ret=this.rest("casemanagement/"+caseId);
			int i=23;
		}
		catch(Exception ex)
		{
			this.exception("MP_SYS_ERROR","getCase",ex);
		}
		return ret;
	}


	//Retrieves the messages that one eBay trading partner has sent to another and returns data through one of three information levels.
	private void getMemberMessages(Date fromDate, Date toDate, HashMap<String,Shop_message> messagesById) throws Exception {
		// Pages through GetMemberMessages for all message types created in the range, 100 per
		// page, while HasMoreItems is true. Each exchange is keyed by its Question's MessageID: a
		// new id becomes a Shop_message, a known one updates the existing entry.
		JSONObject jParams=new JSONObject();

		jParams.put("StartCreationTime", MpUtils.date2iso(fromDate));
		jParams.put("EndCreationTime", MpUtils.date2iso(toDate));
		jParams.put("MailMessageType", "All");

		int maxItemPerPage = 100;
		JSONObject jPagination=new JSONObject();
		jPagination.put("EntriesPerPage",maxItemPerPage);
		Integer pageNumber = 0;
		JSONObject eBayResponse;
		do
		{
			jPagination.put("PageNumber",pageNumber=pageNumber+1);
			jParams.put("Pagination",jPagination);
			eBayResponse=this.xmlRequest("GetMemberMessages",jParams);
			if(eBayResponse.has("MemberMessage") &&
				eBayResponse.getJSONObject("MemberMessage").has("MemberMessageExchange")){
				//If response from eBay is not array we create one with only JSONObject s inside.
				JSONArray eBayMessages=MpUtils.getJSONArray(eBayResponse.getJSONObject("MemberMessage").get("MemberMessageExchange"));
				for(int i=0;i<eBayMessages.length();i++)
				{
					JSONObject eBayMessage=eBayMessages.getJSONObject(i);
					//In case on we have same message already
					String messageId=eBayMessage.getJSONObject("Question").get("MessageID").toString();
					// The key may already come from GetMyMessages, which keys by ExternalMessageID
					// when present.
					if(messagesById.containsKey(messageId))
					{
						// For a known entry the date and sender email are overwritten, the
						// recipient is filled only when still empty, and message_info is parsed
						// back, extended with body, question type, status, response and ids, and
						// stored again as indented JSON.
						Shop_message srMessage=messagesById.get(messageId);
						srMessage.setMessage_date(MpUtils.string2Date(eBayMessage.getString("CreationDate")));
						srMessage.setFrom_email(eBayMessage.getJSONObject("Question").optString("SenderEmail","N/A"));
						if(srMessage.getTo_name().isEmpty())
						{
							//last user is set to recipient user id
							srMessage.setTo_name(eBayMessage.getJSONObject("Question").optString("RecipientID","N/A"));
						}
						JSONObject message_info=new JSONObject(srMessage.getMessage_info().toString());
						Object body = eBayMessage.getJSONObject("Question").opt("Body");
						if(body != null) {
							message_info.put("plain_text", body.toString());
						}
						if(eBayMessage.getJSONObject("Question").has("QuestionType")) {
							message_info.put("question_type", eBayMessage.getJSONObject("Question").get("QuestionType").toString());
						}
						if(eBayMessage.has("MessageStatus")) {
							message_info.put("status", eBayMessage.get("MessageStatus").toString());
						}
						if(eBayMessage.has("Response")) {
							message_info.put("response", eBayMessage.get("Response").toString());
						}
						if(eBayMessage.getJSONObject("Question").has("RecipientID")){
							message_info.put("recipient_id", eBayMessage.getJSONObject("Question").get("RecipientID").toString());
						}
						if(eBayMessage.getJSONObject("Question").has("SenderID")){
							message_info.put("sender_id", eBayMessage.getJSONObject("Question").get("SenderID").toString());
						}
						srMessage.setMessage_info(message_info.toString(4));
					}
					//add new message to the list
					else
					{
						// For a new entry missing text fields default to N/A, and replies are
						// allowed for every member message.
						Shop_message srMessage=new Shop_message();

						srMessage.setMessage_id(messageId);
						srMessage.setMessage_date(MpUtils.string2Date(eBayMessage.getString("CreationDate")));
						JSONObject question = eBayMessage.getJSONObject("Question");

						if(question.opt("Body") != null) {
							srMessage.setMessage(question.get("Body").toString());
						}
						srMessage.setSubject(question.optString("Subject","N/A"));
						srMessage.setFrom_name(question.optString("SenderID","N/A"));
						srMessage.setFrom_email(question.optString("SenderEmail","N/A"));
						srMessage.setTo_name(question.optString("RecipientID","N/A"));

						JSONObject message_info=new JSONObject();
						//recipient and sender id is important feature for output system to detect response message target
						if(question.has("RecipientID")){
							message_info.put("recipient_id", question.get("RecipientID").toString());
						}
						if(question.has("SenderID")){
							message_info.put("sender_id", question.get("SenderID").toString());
						}
						if(eBayMessage.has("Item")) {
							if(eBayMessage.getJSONObject("Item").has("ItemID")) {
								message_info.put("product_id", eBayMessage.getJSONObject("Item").get("ItemID").toString());
							}
							if(eBayMessage.getJSONObject("Item").has("Title")) {
								message_info.put("product_title", eBayMessage.getJSONObject("Item").get("Title").toString());
							}
						}
						if(question.has("MessageType")) {
							message_info.put("message_type", question.get("MessageType").toString());
						}
						if(question.has("QuestionType")){
							message_info.put("question_type", question.get("QuestionType").toString());
						}
						if(eBayMessage.has("MessageStatus")){
							message_info.put("status", eBayMessage.get("MessageStatus").toString());
						}
						if(eBayMessage.has("Response")){
							message_info.put("response", eBayMessage.get("Response").toString());
						}
						srMessage.setIs_response_allowed(1);
						srMessage.setMessage_info(message_info.toString(4));
						messagesById.put(srMessage.getMessage_id(),srMessage);
					}
				}
				//end of for
			}

			// repeat while eBay reports more items
		} while (eBayResponse.getBoolean("HasMoreItems"));
	}
	/**
	 * Reads the mailbox in two calls per page: ReturnHeaders for up to 10 message ids, then
	 * ReturnMessages for exactly those ids to get the bodies. Paging continues while a page
	 * returns exactly 10 headers.
	 */
	private void getMyMessages(Date fromDate, Date toDate, HashMap<String,Shop_message> messagesById) throws Exception {
		JSONObject jParams=new JSONObject();
		jParams.put("StartTime",MpUtils.date2iso(fromDate));
		jParams.put("EndTime",MpUtils.date2iso(toDate));

		JSONObject jPagination=new JSONObject();
		Integer pageNumber = 0;

		int maxItemPerPage = 10;
		jPagination.put("EntriesPerPage",maxItemPerPage);
		JSONArray eBayMsgHeaders = null;
		do{
			//first request only the message headers
			jParams.put("DetailLevel", "ReturnHeaders");

			// PageNumber is advanced, DetailLevel reset and MessageIDs removed at the start of
			// each pass, because the body request of the previous pass changed all three.
			jPagination.put("PageNumber",pageNumber=pageNumber+1);
			jParams.put("Pagination",jPagination);
			jParams.remove("MessageIDs");
			JSONObject eBayResponse=this.xmlRequest("GetMyMessages",jParams);
			eBayMsgHeaders = null;
			// Messages is an object only when the page has messages; otherwise no body request is
			// made, the headers stay null and the loop ends.
			if(eBayResponse.get("Messages") instanceof JSONObject) {
				eBayMsgHeaders = MpUtils.getJSONArray(eBayResponse.getJSONObject("Messages").get("Message"));
				JSONArray jMessageIds = new JSONArray();
				for (int i = 0; i < eBayMsgHeaders.length(); i++) {
					jMessageIds.put(eBayMsgHeaders.getJSONObject(i).get("MessageID").toString());
				}

				//Now we have message IDs and we set DetailLevel to ReturnMessages to get the message bodies
				jParams.put("DetailLevel", "ReturnMessages");
				//we set request message ids as jMessageIDs container as needed by API
				JSONObject jMessageIdsContainer = new JSONObject();
				jMessageIdsContainer.put("MessageID", jMessageIds);
				jParams.put("MessageIDs", jMessageIdsContainer);
				//FIXME we have check if API allow more than 10 ids
				//if not then we have send the call in parts
				//we should reset the pagination to 1 here
				//because sll messages are on the first page
				jPagination.put("PageNumber", 1);
				jParams.put("Pagination", jPagination);

				eBayResponse = this.xmlRequest("GetMyMessages", jParams);
				JSONArray eBayMsgBodies = MpUtils.getJSONArray(eBayResponse.getJSONObject("Messages").get("Message"));

				for (int i = 0; i < eBayMsgBodies.length(); i++) {
					JSONObject eBayMsgBody = eBayMsgBodies.getJSONObject(i);
					Shop_message srMessage=new Shop_message();
					//ExternalMessageID
					if (eBayMsgBody.has("ExternalMessageID")) {
						// ExternalMessageID is preferred as the key, so a message seen in
						// GetMemberMessages under that id replaces the entry in messagesById rather
						// than adding a second one.
						srMessage.setMessage_id(MpUtils.getStringIfSet(eBayMsgBody, "ExternalMessageID"));
					} else {
						srMessage.setMessage_id(MpUtils.getStringIfSet(eBayMsgBody, "MessageID"));
					}
					srMessage.setMessage_date(MpUtils.string2Date(MpUtils.getStringIfSet(eBayMsgBody, "ReceiveDate")));
					if(eBayMsgBody.has("ExpirationDate")) {
						srMessage.setExpiration_date(MpUtils.string2Date(MpUtils.getStringIfSet(eBayMsgBody, "ExpirationDate")));
					}
					// Read and Replied become 1 only when the flag is true.
					srMessage.setIs_read(MpUtils.getBooleanIfSet(eBayMsgBody, "Read")==true?1:0);
					srMessage.setIs_replied(MpUtils.getBooleanIfSet(eBayMsgBody, "Replied")==true?1:0);

					srMessage.setMessage(MpUtils.getStringIfSet(eBayMsgBody, "Text"));
					srMessage.setSubject(MpUtils.getStringIfSet(eBayMsgBody, "Subject"));
					srMessage.setFrom_name(MpUtils.getStringIfSet(eBayMsgBody, "Sender"));
					srMessage.setTo_name(MpUtils.getStringIfSet(eBayMsgBody, "SendToName"));

					JSONObject message_info = new JSONObject();
					// The original MessageID stays in message_info even when the entry is keyed by
					// ExternalMessageID.
					message_info.put("message_id", MpUtils.getStringIfSet(eBayMsgBody, "MessageID"));

					//recipient and sender id is important feature for output system to detect response message target
					if(eBayMsgBody.has("SendingUserID")) {
						message_info.put("sender_id", eBayMsgBody.get("SendingUserID").toString());
					}
					if(eBayMsgBody.has("RecipientUserID")) {
						message_info.put("recipient_id", eBayMsgBody.get("RecipientUserID").toString());
					}
					if(eBayMsgBody.has("ExternalMessageID")) {
						message_info.put("external_message_id", eBayMsgBody.get("ExternalMessageID").toString());
					}
					if(eBayMsgBody.has("ItemID")) {
						message_info.put("product_id", eBayMsgBody.get("ItemID").toString());
					}
					if(eBayMsgBody.has("ItemTitle")) {
						message_info.put("product_title", eBayMsgBody.get("ItemTitle").toString());
					}
					if(eBayMsgBody.has("MessageType")) {
						message_info.put("message_type", eBayMsgBody.get("MessageType").toString());
					}
					if(eBayMsgBody.has("QuestionType")) {
						message_info.put("question_type", eBayMsgBody.get("QuestionType").toString());
					}
					// -------- response is starting
					if(eBayMsgBody.has("ResponseDetails")){
						if(eBayMsgBody.getJSONObject("ResponseDetails").has("ResponseEnabled")) {
							message_info.put("response_enabled", eBayMsgBody.getJSONObject("ResponseDetails").getBoolean("ResponseEnabled"));
							// Replies are allowed only when ResponseEnabled is true; without
							// ResponseDetails the flag keeps the Shop_message default.
							srMessage.setIs_response_allowed(eBayMsgBody.getJSONObject("ResponseDetails").getBoolean("ResponseEnabled")==true?1:0);
						}
						if(eBayMsgBody.getJSONObject("ResponseDetails").has("ResponseURL")) {
							message_info.put("response_url", eBayMsgBody.getJSONObject("ResponseDetails").getString("ResponseURL"));
						}
						if(eBayMsgBody.getJSONObject("ResponseDetails").has("UserResponseDate")) {
							message_info.put("user_response_date", MpUtils.string2Date(eBayMsgBody.getJSONObject("ResponseDetails").getString("UserResponseDate")));
						}
					}
					srMessage.setMessage_info(message_info.toString(4));
					messagesById.put(srMessage.getMessage_id(),srMessage);
				}
			}
			// response.data has pageSize. If it is the size of maxItemPerPage, means there has more page
		} while (eBayMsgHeaders!=null && eBayMsgHeaders.length() == maxItemPerPage);
	}

	/**
	 * Convenience overloads: no params gives an empty query, and the empty payload selects GET.
	 */
	private JSONObject rest(String endpoint) throws Exception
	{
		return this.rest(endpoint,new JSONObject());
	}
	private JSONObject rest(String endpoint,JSONObject params) throws Exception
	{
		return this.rest(endpoint,params,new JSONObject());
	}

	/**
	 * Calls the post-order v2 REST API under the API server. Params become a URL-encoded query
	 * string, a non-empty payload turns the request into a POST carrying the JSON body, and the
	 * reply body is parsed into a JSONObject.
	 */
	private JSONObject rest(String endpoint,JSONObject params, JSONObject payload) throws Exception
	{
		//the response is parsed as a JSONObject
		JSONObject ret=null;
		// Create data to send
		byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
		int postDataLength = postData.length;
		// Create a new URL to connect to
		String sUrl=this.apiCredentials.getApiServer()+"/post-order/v2/"+endpoint;
		// null params add no query. Each name is appended with ? before the first and & before the
		// rest, so params holding offset 2 give ?offset=2.
		if(params !=null)
		{
			String qoe="?";
			for(int i=0;i<params.length();i++)
			{
				String paramName=params.names().getString(i);
				sUrl+=qoe+paramName+"="+ URLEncoder.encode(params.get(paramName).toString(),"UTF-8");
				qoe="&";
			}
		}
		URL url = new URL(sUrl);

		HttpURLConnection conn=null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(communicationTimeout);

			// Add Headers to request
			conn.setRequestMethod((payload.length()>0?"POST":"GET"));
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(false);
			// The post-order API is authorized with TOKEN followed by the user token of the
			// credential.
			conn.setRequestProperty("Authorization", "TOKEN " +  this.credentialBundle.credential.getToken());

			// The marketplace id header comes from EbayCodes for this credential's site.
			conn.setRequestProperty("X-EBAY-C-MARKETPLACE-ID", this.ebayCodes.getMatketplaceId());

			// Make a post request to server, if we have payload
			if(payload.length()>0)
			{
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write(postData);
			}

			// Get the response status
			if (conn.getResponseCode() != 200) {
				this.exception("MP_SYS_ERROR","rest","Failed : HTTP error code : " + conn.getResponseCode());
			}

			// Get response data from server in JSON format
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				// Lines are joined without separators, which the JSON parser accepts because
				// whitespace between tokens is not significant.
				String sInput="";
				String passo="";
				while ((passo = br.readLine()) != null) {
					sInput += passo;
				}
				ret=new JSONObject(sInput);
			}
		}
		//finally for disconnect http connection
		finally {
			// disconnect runs whether or not the call succeeded, and a runtime error from it is
			// ignored.
			if(conn!=null)
			{
				try
				{
					conn.disconnect();
				}
				catch(RuntimeException ex)
				{

				}
			}
		}
		return ret;
	}
	/**
	 * Sends a Trading API call that has no parameters.
	 */
	private JSONObject xmlRequest (String endpoint) throws MarketplaceException {
		EbayXmlRequest ebayXmlRequest = EbayXmlRequest.forEndpoint(endpoint);
		return ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();
	}



    /**
     * Used by the listing actions. When listing payloads are saved and trace logging is on, the
     * request is traced, and the trace's file path, the request date and the run request id (when
     * set and non-zero) are written into the driver data of each listing.
     */
    private JSONObject xmlRequest(EbayXmlRequest inEbayXmlRequest, Boolean exceptionOnAppError, List<Listing> listingList) throws MarketplaceException {
        EbayXmlRequest ebayXmlRequest;
        // Trace the payload only when listing payloads are saved and trace logging is on
        if( saveListingPayload && logger.isTraceEnabled() ){
            ebayXmlRequest = inEbayXmlRequest.withTraceEnabled();
        } else {
            ebayXmlRequest = inEbayXmlRequest ;
        }


        // exceptionOnAppError is false at every call site in this class, so the listing actions
        // read Errors from the response themselves.
        EbayXmlRequestService.EbayXmlResponse res = ebayXmlRequestService.xmlRequest(ebayXmlRequest, exceptionOnAppError);
        res.getRequestTrace().ifPresent(trace -> listingList.stream()
                .forEach(listing -> {
                    ListingDriverData driver_data = getDriverData(listing);
                    driver_data.set(ListingDriverData.Property.REQUEST_PAYLOAD, trace.getReferal());
                    driver_data.set(ListingDriverData.Property.REQUEST_DATE, new Date());
                    if( listing.getRun_request() != null && listing.getRun_request() != 0) {
                        driver_data.set(ListingDriverData.Property.RUN_REQUEST_ID, listing.getRun_request().toString());
                    }
                    updateDriverData(listing, driver_data);
                })
        );
        return res.getResponse();
    }

    /**
     * JSON parameters, with application errors handled by the service's default.
     */
    private JSONObject xmlRequest(String endpoint, JSONObject params)
            throws MarketplaceException {

        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();
    }

    /**
     * Raw XML parameters, sent as written.
     */
    private JSONObject xmlRequest(String endpoint, String params)
            throws MarketplaceException {

        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();
    }

    /**
     * Always traced; callers read the saved request through getRequestTrace, as getOrder does.
     */
    private EbayXmlRequestService.EbayXmlResponse xmlRequestTrace(String endpoint, JSONObject params, Boolean throwExceptionOnAppError){

        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params, true);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest, throwExceptionOnAppError);
    }

    /**
     * With throwExceptionOnAppError false, application errors come back in the response's Errors
     * element instead of being thrown.
     */
    private JSONObject xmlRequest(String endpoint, JSONObject params, Boolean throwExceptionOnAppError){
        EbayXmlRequest ebayXmlRequest = new EbayXmlRequest(endpoint, params);

        return ebayXmlRequestService.xmlRequest(ebayXmlRequest, throwExceptionOnAppError).getResponse();
    }

    /**
     * Turns one eBay order JSON into an OrderBundle. Amounts are divided by an exchange factor so
     * they are in the currency stored on the head, rows are built by setOrderRows, and the status
     * is derived last from cancellation, refunds, shipping and payment.
     */
    private OrderBundle getOrderBundle(JSONObject eBayOrder){

        // The first transaction supplies buyer, delivery and currency data for the whole order.
        JSONObject firstItem = MpUtils.getJSONArray(eBayOrder.getJSONObject("TransactionArray").get("Transaction")).getJSONObject(0);

        OrderBundle srOrderBundle = new OrderBundle();

        srOrderBundle.order_head = new Order_head();

        // Currency
        String currency = "";

        // Stays 1 unless the first transaction was converted into another currency.
        Double exchangeFactor = 1.;

        // Set currency
        if (eBayOrder.has("Total") && eBayOrder.getJSONObject("Total").has("currencyID") ) {
            currency = eBayOrder.getJSONObject("Total").getString("currencyID");

            // Multi-currency order: when the converted price has another currency, use it
            // and derive the exchange factor from the transaction and converted prices
            if (firstItem.has("ConvertedTransactionPrice") &&
                    firstItem.getJSONObject("ConvertedTransactionPrice").has("currencyID") &&
                    !firstItem.getJSONObject("ConvertedTransactionPrice").getString("currencyID").equals(currency)) {
                // Example: TransactionPrice 100 and ConvertedTransactionPrice 80 give a factor of
                // 1.25, so an order Total of 125 is stored as 100 in the converted currency.
                Double price = firstItem.getJSONObject("TransactionPrice").getDouble("content");
                Double convertedPrice = firstItem.getJSONObject("ConvertedTransactionPrice").getDouble("content");

                // avoid a division by zero
                exchangeFactor = (convertedPrice == 0) ? 1. : price / convertedPrice;
                currency = firstItem.getJSONObject("ConvertedTransactionPrice").getString("currencyID");
            }
        }

        // The code is the OrderID unless the extended order id option replaces it further down.
        srOrderBundle.order_head.setCode(MpUtils.getStringIfSet(eBayOrder, "OrderID"));
        if (eBayOrder.has("ShippingDetails") && eBayOrder.optJSONObject("ShippingDetails") != null ){
            srOrderBundle.order_head.setCode_number(MpUtils.getLongIfSet(eBayOrder.getJSONObject("ShippingDetails"), "SellingManagerSalesRecordNumber"));
            srOrderBundle.order_head.setShipping_insurance_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "InsuranceFee"), "content")/exchangeFactor);
            srOrderBundle.order_head.setCod_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "CODCost"), "content")/exchangeFactor);
            srOrderBundle.order_head.setCourier_code(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "ShipmentTrackingDetails"), "ShippingCarrierUsed"));
            srOrderBundle.order_head.setTracking(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingDetails"), "ShipmentTrackingDetails"), "ShipmentTrackingNumber"));
        }

        // Delivery deadline: the scheduled maximum from the first transaction's shipping options,
        // else the selected service's estimated maximum, else its native estimated maximum.
        JSONObject shippingServiceOptions = MpUtils.getObjIfSet(firstItem.getJSONObject("ShippingDetails"), "ShippingServiceOptions");
        Date scheduledDeliveryTimeMax = MpUtils.getDateIfSet(MpUtils.getObjIfSet(shippingServiceOptions, "ShippingPackageInfo"),
                "ScheduledDeliveryTimeMax");
        if (scheduledDeliveryTimeMax != null) {
            srOrderBundle.order_head.setDate_last_delivery(scheduledDeliveryTimeMax);
        } else if (firstItem.has("ShippingServiceSelected") && firstItem.optJSONObject("ShippingServiceSelected") != null) {
            JSONObject shippingPackageInfo = MpUtils.getObjIfSet(firstItem.getJSONObject("ShippingServiceSelected"),
                    "ShippingPackageInfo");
            Date estimatedDeliveryTimeMax = MpUtils.getDateIfSet(shippingPackageInfo, "EstimatedDeliveryTimeMax");
            if (estimatedDeliveryTimeMax != null) {
                srOrderBundle.order_head.setDate_last_delivery(estimatedDeliveryTimeMax);
            } else {
                srOrderBundle.order_head.setDate_last_delivery(MpUtils.getDateIfSet(shippingPackageInfo,
                        "MaxNativeEstimatedDeliveryTime"));
            }
        }

        // set currency
        srOrderBundle.order_head.setCurrency(currency);

        // Buyer name
        if (firstItem.has("Buyer")){
            // First and last name are joined and trimmed, so a missing part leaves no stray space.
            srOrderBundle.order_head.setBuyer_name(
                    (MpUtils.getStringIfSet(firstItem.getJSONObject("Buyer"), "UserFirstName") + " " +
                     MpUtils.getStringIfSet(firstItem.getJSONObject("Buyer"), "UserLastName")).trim());

            // Buyer email
            srOrderBundle.order_head.setBuyer_email(MpUtils.getEmailIfSet(firstItem.getJSONObject("Buyer"), "Email"));
        }
        srOrderBundle.order_head.setBuyer_user_id(MpUtils.getStringIfSet(eBayOrder, "BuyerUserID"));

        srOrderBundle.order_head.setBuyer_token(MpUtils.getStringIfSet(eBayOrder, "EIASToken"));

        // Use Extended Order ID
        if (ebayExtraInfo.isUseExtendedOrderID() &&
                firstItem.has("ExtendedOrderID") &&
                !firstItem.getString("ExtendedOrderID").equals("")){
            srOrderBundle.order_head.setCode(firstItem.getString("ExtendedOrderID"));
        }

        if (eBayOrder.has("ShippingAddress") && eBayOrder.optJSONObject("ShippingAddress") != null ) {
            srOrderBundle.order_head.setBuyer_address1(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street1"));
            srOrderBundle.order_head.setBuyer_address2(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street2"));
            srOrderBundle.order_head.setBuyer_city(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CityName"));
            srOrderBundle.order_head.setBuyer_zip(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "PostalCode"));
            srOrderBundle.order_head.setBuyer_province(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "StateOrProvince"));
            srOrderBundle.order_head.setBuyer_country(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CountryName"));
            srOrderBundle.order_head.setBuyer_phone(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Phone"));

            // set buyer name and address dropship, if present
            String buyer_name_dd = MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Name");
            // If buyer name dd present and != buyer name save dd order head
            if (!buyer_name_dd.isEmpty() && !buyer_name_dd.equalsIgnoreCase(srOrderBundle.order_head.getBuyer_name()))
            {
                // The shipping address is copied into the _dd fields only when its recipient name
                // is non-empty and differs, ignoring case, from the buyer name.
                srOrderBundle.order_head.setBuyer_name_dd(buyer_name_dd);
                srOrderBundle.order_head.setBuyer_address1_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street1"));
                srOrderBundle.order_head.setBuyer_address2_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Street2"));
                srOrderBundle.order_head.setBuyer_city_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CityName"));
                srOrderBundle.order_head.setBuyer_zip_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "PostalCode"));
                srOrderBundle.order_head.setBuyer_province_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "StateOrProvince"));
                srOrderBundle.order_head.setBuyer_country_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "CountryName"));
                srOrderBundle.order_head.setBuyer_phone_dd(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingAddress"), "Phone"));

            }
        }

        // Buyer checkout message
        srOrderBundle.order_head.setBuyer_checkout_message(MpUtils.getStringIfSet(eBayOrder, "BuyerCheckoutMessage"));

        // Buyer tax identifiers may be an array, join their IDs
        String separator = "";
        StringBuilder fiscalCodes = new StringBuilder();
        if (eBayOrder.has("BuyerTaxIdentifier")) {
            // Example: identifiers A1 and B2 give A1|B2; an order without identifiers stores an
            // empty string.
            JSONArray identifierArray = MpUtils.getJSONArray(eBayOrder.get("BuyerTaxIdentifier"));
            for (int i = 0; i < identifierArray.length(); i++) {
                fiscalCodes.append(separator).append(MpUtils.getStringIfSet(identifierArray.getJSONObject(i), "ID"));
                separator = "|";
            }
        }
        srOrderBundle.order_head.setBuyer_fiscal_code(fiscalCodes.toString());

        // Dates
        srOrderBundle.order_head.setDate_order(MpUtils.getDateIfSet(eBayOrder, "CreatedTime"));
        srOrderBundle.order_head.setDate_payment(MpUtils.getDateIfSet(eBayOrder, "PaidTime"));
        // The head price is the order Total divided by the factor; price_discount_markup takes
        // AdjustmentAmount the same way.
        srOrderBundle.order_head.setPrice(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder, "Total"), "content")/exchangeFactor);
        srOrderBundle.order_head.setPrice_discount_markup(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder, "AdjustmentAmount"), "content")/exchangeFactor);

        // Order payment method  --  CheckoutStatus
        srOrderBundle.order_head.setPayment_code(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayOrder, "CheckoutStatus"), "PaymentMethod"));

        // Paypal Transaction ID and Paypal Fee
        if (srOrderBundle.order_head.getPayment_code().toLowerCase().equals("paypal")){
            String paypalTransactionID = "";
            Double paypalFee = 0.;
            separator = "";
            srOrderBundle.order_head.setPaypal_transaction_id(paypalTransactionID);
            srOrderBundle.order_head.setPaypal_fee(paypalFee / exchangeFactor);
        }

        // Shipping date
        srOrderBundle.order_head.setDate_shipping(MpUtils.getDateIfSet(eBayOrder, "ShippedTime"));

        // Shipping code
        if (eBayOrder.has("ShippingServiceSelected")){
            srOrderBundle.order_head.setShipping_code(MpUtils.getStringIfSet(eBayOrder.getJSONObject("ShippingServiceSelected"), "ShippingService"));
            srOrderBundle.order_head.setShipping_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder.getJSONObject("ShippingServiceSelected"),
                    "ShippingServiceCost"), "content")/exchangeFactor);
        }

        // Order rows
        setOrderRows(eBayOrder, srOrderBundle, exchangeFactor);

        // If every row is shipped, the order takes the first row's shipping date
        if (srOrderBundle.getOrder_head().getDate_shipping() == null
                && srOrderBundle.getOrder_rows().stream().allMatch(or -> or.getDate_shipping() != null)) {
            srOrderBundle.getOrder_head().setDate_shipping(srOrderBundle.getOrder_rows().stream().findFirst().map(Order_row::getDate_shipping).orElse(null));
        }

        // Set status
        String cancelStatus = MpUtils.getStringIfSet(eBayOrder, "CancelStatus").toLowerCase();
        // Example: CancelComplete lowercases to cancelcomplete and marks the order cancelled;
        // CancelRejected does not, and the later checks decide.
        if (cancelStatus.startsWith("cancel") && !cancelStatus.equals("cancelrejected")) {
            srOrderBundle.order_head.setStatus("cancelled");
        } else if (isOrderRefunded(eBayOrder)) {
            srOrderBundle.order_head.setStatus("cancelled");
        } else if (srOrderBundle.order_head.getDate_shipping() != null) {
            srOrderBundle.order_head.setStatus("sent");
        } else if (srOrderBundle.order_head.getDate_payment() != null) {
            srOrderBundle.order_head.setStatus("standby");
        } else {
            srOrderBundle.order_head.setStatus("standby");
        }

        // standby should be converted in accepted (if option enabled)
        if (srOrderBundle.order_head.getStatus().equals("standby")
                && srOrderBundle.order_head.getDate_payment() != null
                && ebayExtraInfo.isStandbyToAccepted()) {
            // Only a paid standby order becomes accepted, and only when the credential enables
            // that option.
            srOrderBundle.order_head.setStatus("accepted");
        }

        // If Managed Payment, add the managed payment fee
        if (Boolean.TRUE.equals(MpUtils.getBooleanIfSet(MpUtils.getObjIfSet(eBayOrder, "CheckoutStatus"), "IntegratedMerchantCreditCardEnabled"))) {
            // This has to follow setOrderRows, which overwrites the head fee with the sum of the
            // row fees; the managed payment fee from EbayCodes is then added on top.
            Double mpFees = srOrderBundle.order_head.getMarketplace_fee() + ebayCodes.getManagedPaymentFee();
            srOrderBundle.order_head.setMarketplace_fee(mpFees);
        }

        // The raw order JSON is saved on the head as its status payload.
        saveOrderHeadStatusPayloadRequest(srOrderBundle.order_head, eBayOrder.toString());

        return srOrderBundle;
    }

    /**
     * True when the refunds and payments listed in MonetaryDetails sum to opposite values, for
     * example payments 50 and refunds -50, or when the order Total is exactly 0. The sums are
     * compared with Double.equals, so they must match exactly.
     */
    private Boolean isOrderRefunded(JSONObject eBayOrder) {
        Boolean ret = false;

        if (eBayOrder.has("MonetaryDetails")	&&
            eBayOrder.getJSONObject("MonetaryDetails").has("Refunds") &&
            eBayOrder.getJSONObject("MonetaryDetails").has("Payments")) {
            Double totRefunds = 0.;
            Double totPayments = 0.;

            // recupero refund e pagamenti
            JSONArray refunds 	= MpUtils.getJSONArray(eBayOrder.getJSONObject("MonetaryDetails").getJSONObject("Refunds"), "Refund");
            JSONArray payments 	= MpUtils.getJSONArray(eBayOrder.getJSONObject("MonetaryDetails").getJSONObject("Payments"), "Payment");

            for (int i = 0; i < refunds.length(); i++) {
                totRefunds = totRefunds + MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(refunds.getJSONObject(i), "RefundAmount"), "content");
            }

            for (int i = 0; i < payments.length(); i++) {
                totPayments = totPayments + MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(payments.getJSONObject(i), "PaymentAmount"), "content");
            }

            ret = totRefunds.equals(-totPayments);
        }

        // se il total è 0 si considera ordine annullato
        if (MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(eBayOrder, "Total"), "content").equals(0.0)){
            ret = true;
        }


        return ret;
    }




    /**
     * Builds one Order_row per transaction, dividing amounts by the exchange factor, and fills
     * head fields that are still empty from the rows. At the end the head's marketplace fee is
     * replaced by the sum of the rows' FinalValueFee values.
     */
    private void setOrderRows(JSONObject eBayOrder, final OrderBundle srOrderBundle, Double exchangeFactor) {
        final List<Order_row> order_rows = new ArrayList<>();
        srOrderBundle.order_rows = order_rows;
        // Example: row fees 1.20 and 0.80 set the head fee to 2.00.
        Double marketplace_fee = 0.0d;
        final JSONArray eBayItems = MpUtils.getJSONArray(eBayOrder.getJSONObject("TransactionArray").get("Transaction"));
        for (int i = 0; i < eBayItems.length(); i++) {
            final JSONObject eBayItem = eBayItems.getJSONObject(i);

            final Order_row srOrderRow = new Order_row();

            if (eBayItem.has("ShippingDetails") && eBayItem.optJSONObject("ShippingDetails") != null && eBayItem.getJSONObject("ShippingDetails").has("CODCost") && eBayItem.getJSONObject("ShippingDetails").getJSONObject("CODCost").has("content")) {
                srOrderRow.setCod_price(eBayItem.getJSONObject("ShippingDetails").getJSONObject("CODCost").getDouble("content") / exchangeFactor);
            } else {
                srOrderRow.setCod_price(srOrderBundle.order_head.getCod_price());
            }

            if (eBayItem.has("ShippingDetails") && eBayItem.optJSONObject("ShippingDetails") != null) {
                final JSONObject shippingDetails = eBayItem.getJSONObject("ShippingDetails");
                srOrderRow.setShipping_insurance_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(shippingDetails, "InsuranceFee"), "content") / exchangeFactor);
                srOrderRow.setCod_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(shippingDetails, "CODCost"), "content") / exchangeFactor);
                if (shippingDetails.has("ShipmentTrackingDetails")) {
                    // Only the first tracking entry of the transaction is used.
                    final JSONObject shipmentTrackingDetails = MpUtils.getJSONArray(shippingDetails.get("ShipmentTrackingDetails")).getJSONObject(0);
                    srOrderRow.setCourier_code(MpUtils.getStringIfSet(shipmentTrackingDetails, "ShippingCarrierUsed"));
                    srOrderRow.setTracking(MpUtils.getStringIfSet(shipmentTrackingDetails, "ShipmentTrackingNumber"));
                }
            }

            if (eBayItem.has("FinalValueFee")) {
                final Double fee = eBayItem.getJSONObject("FinalValueFee").getDouble("content") / exchangeFactor;
                srOrderRow.setMarketplace_fee(fee);
                marketplace_fee += fee;
            }
            if (eBayItem.has("ShippingServiceSelected")) {
                final JSONObject shippingServiceSelected = eBayItem.getJSONObject("ShippingServiceSelected");
                // The head's shipping code is the default when the transaction names no service.
                srOrderRow.setShipping_code(MpUtils.getStringIfSet(shippingServiceSelected, "ShippingService", srOrderBundle.order_head.getShipping_code()));
                srOrderRow.setShipping_price(MpUtils.getDoubleIfSet(MpUtils.getObjIfSet(shippingServiceSelected, "ShippingServiceCost"), "content") / exchangeFactor);
            }
            if (eBayItem.has("ShippingServiceSelected") && eBayItem.getJSONObject("ShippingServiceSelected").has("ShippingInsuranceCost")) {
                srOrderRow.setShipping_insurance_price(eBayItem.getJSONObject("ShippingServiceSelected").getJSONObject("ShippingInsuranceCost").getDouble("content") / exchangeFactor);
            } else {
                srOrderRow.setShipping_insurance_price(srOrderBundle.order_head.getShipping_insurance_price());
            }
            // Without its own ShippingServiceCost only the first row takes the head's shipping
            // price, so the order-level cost is counted once across the rows.
            if (eBayItem.has("ShippingServiceSelected") && eBayItem.getJSONObject("ShippingServiceSelected").has("ShippingServiceCost")) {
                srOrderRow.setShipping_price(eBayItem.getJSONObject("ShippingServiceSelected").getJSONObject("ShippingServiceCost").getDouble("content") / exchangeFactor);
            } else if (srOrderBundle.getOrder_rows().isEmpty()) {
                srOrderRow.setShipping_price(srOrderBundle.order_head.getShipping_price());
            }
            // A transaction without ShippedTime inherits the head's shipping date.
            srOrderRow.setDate_shipping(MpUtils.getDateIfSet(eBayItem, "ShippedTime", srOrderBundle.order_head.getDate_shipping()));
            if (eBayItem.has("TransactionPrice")) {
                srOrderRow.setPrice(eBayItem.getJSONObject("TransactionPrice").getDouble("content") / exchangeFactor);
            }
            srOrderRow.setProduct_id(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayItem, "Item"), "ItemID"));
            srOrderRow.setQuantity(eBayItem.getInt("QuantityPurchased"));
            // Example: price 12.50 and quantity 3 give price_total 37.50.
            srOrderRow.setPrice_total(srOrderRow.getPrice() * srOrderRow.getQuantity());
            srOrderRow.setSku(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayItem, "Item"), "SKU"));
            srOrderRow.setTitle(MpUtils.getStringIfSet(MpUtils.getObjIfSet(eBayItem, "Item"), "Title"));
            srOrderRow.setTransaction_id(String.valueOf(eBayItem.getLong("TransactionID")));
            srOrderRow.setImage_url("");
            srOrderRow.setVat_perc(MpUtils.getDoubleIfSet(eBayItem, "VATPercent"));

            // The head's shipping code, courier and tracking are filled from the first row that
            // has a value; rows after that no longer change them.
            if (srOrderBundle.getOrder_head().getShipping_code().isEmpty()) {
                srOrderBundle.getOrder_head().setShipping_code(srOrderRow.getShipping_code());
            }
            if (srOrderBundle.getOrder_head().getCourier_code().isEmpty()) {
                srOrderBundle.getOrder_head().setCourier_code(srOrderRow.getCourier_code());
            }
            if (srOrderBundle.getOrder_head().getTracking().isEmpty()) {
                srOrderBundle.getOrder_head().setTracking(srOrderRow.getTracking());
            }

            // The transaction's site id selects the marketplace country and channel code, each set
            // only when the head has none yet.
            if (ebayCodes.ebayChannels.containsKey(MpUtils.getStringIfSet(eBayItem, "TransactionSiteID"))) {
                final EbayCodes.EbayChannelEnum ebayCh = ebayCodes.ebayChannels.get(MpUtils.getStringIfSet(eBayItem, "TransactionSiteID"));
                if (srOrderBundle.getOrder_head().getMarketplace_country().isEmpty()) {
                    srOrderBundle.getOrder_head().setMarketplace_country(ebayCh.getSiteCountry());
                }
                if (StringUtils.isBlank(srOrderBundle.getOrder_head().getChannel_code())) {
                    srOrderBundle.getOrder_head().setChannel_code(ebayCh.getSrChannelCode());
                }
            }
            // For a variation the item SKU becomes the parent SKU, and the variation's SKU and
            // title replace the row's when present.
            if (eBayItem.has("Variation") && eBayItem.getJSONObject("Variation").has("SKU")) {
                srOrderRow.setSku_parent(srOrderRow.getSku());

                final JSONObject variation = eBayItem.getJSONObject("Variation");
                srOrderRow.setSku(MpUtils.getStringIfSet(variation, "SKU", srOrderRow.getSku()));
                srOrderRow.setTitle(MpUtils.getStringIfSet(variation, "VariationTitle", srOrderRow.getTitle()));
            }
            srOrderBundle.order_rows.add(srOrderRow);
        }
        // Replaces any fee set on the head before, which is why getOrderBundle adds the managed
        // payment fee only afterwards.
        srOrderBundle.getOrder_head().setMarketplace_fee(marketplace_fee);
    }


    /**
     * Builds the action that lists new items in batches through one AddItems call. Each listing
     * becomes an AddItemRequestContainer whose MessageID is the listing id, so the reply
     * containers can be matched back through their CorrelationID.
     */
    private DoListingAction buildInsertListingAction(final Map<String, String> mapCountries_iso_2, final ListingsBundle.LocCountryMap locCountryMap) {
        return new DoListingAction() {

            @Override
            public Map<ListingBundle, JSONObject> go(final List<ListingBundle> listingBundleList) throws Exception {

                final Map<ListingBundle, JSONObject> res = new HashMap<>();
                final StringBuilder addItemsPayload = new StringBuilder();
                // One builder per batch, built from the driver's shared settings.
                final EbayListingBuilder ebayListingBuilder = new EbayListingBuilder(credentialBundle, ebayExtraInfo,
                        ebayCodes, listingSRLogo, apiVersion, restServer);

                for (ListingBundle listingBundle : listingBundleList) {
                    String payload;
                    try {
                        payload = ebayListingBuilder.listing2Xml(listingBundle, mapCountries_iso_2, locCountryMap);
                    } catch (RuntimeException re) {
                        // A listing whose XML cannot be built gets the stack trace appended to its
                        // message and is left out of the request and of the result map.
                        Listing l = listingBundle.getListing();
                        l.setMessage_content(l.getMessage_content()
                                + "\n" + "Error during xml creation: " + "\n"
                                + Throwables.getStackTraceAsString(re));
                        continue;
                    }

                    final StringBuilder builderPayload = new StringBuilder();
                    builderPayload.append(MpUtils.getOpenXmlParam("AddItemRequestContainer"))
                            .append(payload)
                            .append(MpUtils.getXmlParam("MessageID", listingBundle.getListing().getId().toString()))
                            .append(MpUtils.getCloseXmlParam("AddItemRequestContainer"));
                    final String addItemPayload = builderPayload.toString();

                    saveListingPayloadRequest(listingBundle.getListing(), addItemPayload);
                    addItemsPayload.append(addItemPayload);
                }

                final JSONObject response = xmlRequest(new EbayXmlRequest("AddItems", addItemsPayload.toString()), false,
                        listingBundleList.stream().map(ListingBundle::getListing).collect(Collectors.toList()));
                // Errors whose codes are all 400 are passed over and the containers are read; any
                // other code makes the whole response the result of every listing in the batch.
                if (response.has("Errors")) {
                    // Check if we can skip error
                    boolean skipMainError = true;
                    JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
                    for (int j = 0; j < errors.length(); j++) {
                        JSONObject error = errors.getJSONObject(j);
                        String errorCode = error.get("ErrorCode").toString();
                        if (!errorCode.equals("400")) {
                            skipMainError = false;
                            break;
                        }
                    }
                    if (!skipMainError) {
                        for (ListingBundle listingBundle : listingBundleList) {
                            res.put(listingBundle, response);
                        }
                        return res;
                    }
                }

                final JSONArray addItemResponseContainerArray = MpUtils.getJSONArray(response.get("AddItemResponseContainer"));
                for (int i = 0; i < addItemResponseContainerArray.length(); i++) {
                    final JSONObject addItemResponseContainer = addItemResponseContainerArray.getJSONObject(i);
                    // Containers without a matching listing id are ignored, and listings without a
                    // container are absent from the result.
                    String correlationId = addItemResponseContainer.optString("CorrelationID", "");
                    Optional<ListingBundle> first = listingBundleList.stream().filter(l -> l.getListing().getId().toString().equals(correlationId)).findFirst();
                    if (first.isPresent()) {
                        res.put(first.get(), addItemResponseContainer);
                    }
                }

                return res;
            }
        };
    }

    /**
     * Builds the action that revises listings one ReviseItem call at a time. For the two error
     * codes checked below, with stock above zero and the skip-close option off, the listing is
     * ended and listed again as a new item.
     */
    private DoListingAction buildUpdateListingAction(final Map<String, String> mapCountries_iso_2, final ListingsBundle.LocCountryMap locCountryMap) {
        return new DoListingAction() {
            @Override
            public Map<ListingBundle, JSONObject> go(final List<ListingBundle> listingBundleList) throws Exception {

                final Map<ListingBundle, JSONObject> res = new HashMap<>();
                final EbayListingBuilder ebayListingBuilder = new EbayListingBuilder(credentialBundle, ebayExtraInfo,
                        ebayCodes, listingSRLogo, apiVersion, restServer);

                for (ListingBundle listingBundle : listingBundleList) {
                    final String updatePayload = ebayListingBuilder.listing2Xml(listingBundle, mapCountries_iso_2, locCountryMap);
                    saveListingPayloadRequest(listingBundle.getListing(), updatePayload);

                    final JSONObject updateResponse = xmlRequest(new EbayXmlRequest("ReviseItem", updatePayload), false,
                            Arrays.asList(listingBundle.getListing()));
                    if (updateResponse.has("Errors")) {
                        JSONArray errors = MpUtils.getJSONArray(updateResponse.get("Errors"));
                        for (int j = 0; j < errors.length(); j++) {
                            JSONObject error = errors.getJSONObject(j);
                            String errorCode = error.get("ErrorCode").toString();
                            // Every error entry of the response is checked, so this block runs for
                            // each matching entry.
                            if (!ebayExtraInfo.isSkipCloseOnError() && (errorCode.equals("21916664") || errorCode.equals("291")) && listingBundle.getListing().getQuantity() > 0) {
                                Listing listing = listingBundle.getListing();
                                // The old messages are cleared so the relist starts from a clean
                                // state.
                                listing.setMessage_class("none");
                                listing.setMessage_code("");
                                listing.setMessage_content("");
                                // For code 21916664 the live item is ended first with EndItem
                                // under a new uuid, and the end response is applied to the
                                // listing; for code 291 no EndItem is sent.
                                if (!errorCode.equals("291")) {
                                    listing.setUuid(UUID.randomUUID().toString().replace("-", ""));
                                    final String endItemPayload = MpUtils.getXmlParam("EndingReason", "NotAvailable") +
                                            MpUtils.getXmlParam("ItemID", listing.getListing_id()) +
                                            MpUtils.getXmlParam("MessageID", listing.getId().toString()) +
                                            MpUtils.getXmlParam("Version", apiVersion) +
                                            MpUtils.getXmlParam("ErrorLanguage", "en_US") +
                                            MpUtils.getXmlParam("WarningLevel", "High")
                                            ;
                                    saveListingPayloadRequest(listing, endItemPayload);
                                    final JSONObject endItemResponse = xmlRequest(new EbayXmlRequest("EndItem", endItemPayload), false,
                                            Arrays.asList(listing));
                                    addErrorMsgToListing(endItemResponse, listingBundle);
                                }

                                // The relist runs only if ending did not mark the listing error or
                                // fatal. The old item id moves to last_listing_id, the id is
                                // cleared and the action becomes insert, so the payload below is
                                // built for a new item.
                                if (!listing.getMessage_class().equals("error") && !listing.getMessage_class().equals("fatal")) {
                                    listing.setLast_listing_id(listing.getListing_id());
                                    listing.setListing_id("");
                                    listing.setAction("insert");

                                    final String addItemPayload = ebayListingBuilder.listing2Xml(listingBundle, mapCountries_iso_2, locCountryMap);
                                    saveListingPayloadRequest(listingBundle.getListing(), addItemPayload);
                                    final JSONObject addItemResponse = xmlRequest(new EbayXmlRequest("AddItem", addItemPayload), false,
                                            Arrays.asList(listingBundle.getListing()));

                                    // The AddItem response becomes the result; putIfAbsent below
                                    // keeps it in place of the ReviseItem response.
                                    res.put(listingBundle, addItemResponse);
                                }
                            }
                        }
                    }
                    // Keep the relist response when the item was relisted
                    res.putIfAbsent(listingBundle, updateResponse);
                }
                return res;
            }
        };
    }

    /**
     * Wraps one batch as a Runnable for the pool. Responses are saved and turned into listing
     * messages by addErrorMsgToListing, and an exception marks every listing of the batch as
     * error. In every case the finally block sets each listing to waiting and adds it to the
     * shared queue that the polling calls of setListingsActions read.
     */
    private Runnable listingsActionThreadDefine2(final List<ListingBundle> listingBundleList, final DoListingAction doListingAction) {
        return new Runnable() {
            @Override
            public void run() {

                // Simulation mode fakes each result and queues the listing without calling eBay.
                if (simulationMode) {
                    for (ListingBundle listingBundle : listingBundleList) {
                        Listing listing = listingBundle.getListing();
                        listingAction_simulation(listing);
                        setListingActionsBlockingQueue.add(listingBundle);
                    }
                    return;
                }

                try {
                    Map<ListingBundle, JSONObject> map = doListingAction.go(listingBundleList);
                    for (Map.Entry<ListingBundle, JSONObject> e : map.entrySet()) {
                        ListingBundle listingBundle = e.getKey();
                        JSONObject response = e.getValue();
                        saveListingPayloadResponse(listingBundle.getListing(), response.toString());
                        addErrorMsgToListing(response, listingBundle);
                    }

                } catch (MarketplaceException ex) {
                    for (ListingBundle listingBundle : listingBundleList) {
                        Listing listing = listingBundle.getListing();
                        // The exception's original message is appended to what the listing already
                        // holds.
                        listing.setMessage_content(listing.getMessage_content() + ex.getOriginalMessage());
                        listing.setMessage_code(MP_LISTING_ERROR_EXCEPTION);
                        listing.setMessage_class("error");
                    }
                } catch (Exception ex) {
                    for (ListingBundle listingBundle : listingBundleList) {
                        Listing listing = listingBundle.getListing();
                        listing.setMessage_content(listing.getMessage_content() + "\n" + ex.getMessage() + "\n" + Throwables.getStackTraceAsString(ex));
                        listing.setMessage_code(MP_LISTING_ERROR_EXCEPTION);
                        listing.setMessage_class("error");
                    }
                } finally {
                    // Every listing of the batch is queued, including those that had no entry in
                    // the result map.
                    for (ListingBundle listingBundle : listingBundleList) {
                        final Listing listing = listingBundle.getListing();
                        listing.setStatus("waiting");
                        setListingActionsBlockingQueue.add(listingBundle);
                    }
                }
            }
        };
    }

    /**
     * Builds the action used for both close and delete: one EndItems call per batch. Each
     * container carries the listing's item id as MessageID, and reply containers are matched back
     * by comparing their CorrelationID with listing_id.
     */
    private DoListingAction buildCloseListingAction() {
        DoListingAction doListingAction = new DoListingAction() {
            @Override
            public Map<ListingBundle, JSONObject> go(final List<ListingBundle> listingBundleList) throws Exception {
                final Map<ListingBundle, JSONObject> res = new HashMap<>();
                final StringBuilder endItemsPayload = new StringBuilder();

                for (ListingBundle listingBundle : listingBundleList) {
                    final StringBuilder endItemPayload = new StringBuilder();
                    endItemPayload.append(MpUtils.getOpenXmlParam("EndItemRequestContainer"))
                            .append(MpUtils.getXmlParam("EndingReason", "NotAvailable"))
                            .append(MpUtils.getXmlParam("ItemID", listingBundle.getListing().getListing_id()))
                            .append(MpUtils.getXmlParam("MessageID", listingBundle.getListing().getListing_id().toString()))
                            .append(MpUtils.getXmlParam("Version", apiVersion))
                            .append(MpUtils.getXmlParam("ErrorLanguage", "en_US"))
                            .append(MpUtils.getXmlParam("WarningLevel", "High"))
                            .append(MpUtils.getOpenXmlParam("MessageID"))
                            .append(listingBundle.getListing().getListing_id())
                            .append(MpUtils.getCloseXmlParam("MessageID"))
                            .append(MpUtils.getCloseXmlParam("EndItemRequestContainer"));
                    String endItemPayloadAsString = endItemPayload.toString();
                    saveListingPayloadRequest(listingBundle.getListing(), endItemPayloadAsString);
                    endItemsPayload.append(endItemPayloadAsString);
                    listingBundle.getListing().getDriver_data().remove("ebay_eps_info");
                }

                final JSONObject response = xmlRequest(new EbayXmlRequest("EndItems", endItemsPayload.toString()), false,
                        listingBundleList.stream().map(ListingBundle::getListing).collect(Collectors.toList()));
                // Same rule as for inserts: only when every error code is 400 are the individual
                // containers read.
                if (response.has("Errors")) {
                    // Check if we can skip error
                    boolean skipMainError = true;
                    final JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
                    for (int j = 0; j < errors.length(); j++) {
                        JSONObject error = errors.getJSONObject(j);
                        String errorCode = error.get("ErrorCode").toString();
                        if (!errorCode.equals("400")) {
                            skipMainError = false;
                            break;
                        }
                    }
                    if (!skipMainError) {
                        for (ListingBundle listingBundle : listingBundleList) {
                            res.put(listingBundle, response);
                        }
                        return res;
                    }
                }

                final JSONArray addItemResponseContainerArray = MpUtils.getJSONArray(response.get("EndItemResponseContainer"));
                for (int i = 0; i < addItemResponseContainerArray.length(); i++) {
                    final JSONObject addItemResponseContainer = addItemResponseContainerArray.getJSONObject(i);
                    String correlationId = addItemResponseContainer.optString("CorrelationID", "");
                    // Containers are matched on listing_id here, not on the internal listing id
                    // used for inserts.
                    Optional<ListingBundle> first = listingBundleList.stream().filter(l -> l.getListing().getListing_id().equals(correlationId)).findFirst();
                    if (first.isPresent()) {
                        res.put(first.get(), addItemResponseContainer);
                    }
                }

                return res;
            }
        };
        return doListingAction;
    }


    
    /**
     * Runs checkMissingAttribute on a French sample message and prints the extracted name, Type.
     */
    public static void main(String[] args) throws Exception {
        MissingAttribute res = EbayDriver.checkMissingAttribute("Error 21919303: La caract\u00e9ristique de l'objet obligatoire Type est manquante. - La caract\u00e9ristique de l'objet obligatoire Type est manquante. Ajoutez Type et une valeur correspondante \u00e0 l'annonce et r\u00e9essayez");
       System.out.println(res.getAttributeName());
    }
    /**
     * Holds the item specific name parsed out of an eBay error message.
     */
    public static class MissingAttribute {
        private final String attributeName;

        public MissingAttribute(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getAttributeName() {
            return attributeName;
        }
    }    
    // Extracts the missing item specific name from a localized eBay error message
    public static MissingAttribute checkMissingAttribute(String longMessage) {
        // Tries each localized phrase in turn; the name starts one character after the phrase and
        // ends at that phrase's terminator. Example: in La caractéristique de l'objet obligatoire
        // Type est manquante, the name starts after de l'objet obligatoire and a space and ends
        // before est manquante, giving Type. A phrase that is found but leaves no text between
        // start and end returns null without trying the others.
        try {
            String tokenMatch = "alla voce";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(".", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "Manca la specifica dell'oggetto";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(".", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            // Checked before the shorter de l'objet, which also matches these messages and would
            // put obligatoire into the name.
            tokenMatch = "de l'objet obligatoire";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(" est manquante", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "de l'objet";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf(" est manquante", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "del art\u00edculo";
            if(longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
                int idx2 = strError.indexOf("\u00a0est\u00e1 vac\u00eda", idx1);
                if (idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }    
            tokenMatch = "The item specific";
            if (longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length()+1;
                // Here the end is searched from the start of the message and the character before
                // it is dropped: The item specific Brand is missing. gives characters 18 to 22,
                // Brand.
                int idx2 = strError.indexOf("is missing.");
                if(idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2-1).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "Das Artikelmerkmal";
            if (longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length()+1;
                int idx2 = strError.indexOf("fehlt.");
                if(idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2-1).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }
            tokenMatch = "Das erforderliche Artikelmerkmal";
            if (longMessage.contains(tokenMatch)) {
                String strError = longMessage;
                int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length()+1;
                int idx2 = strError.indexOf("fehlt.");
                if(idx2 > idx1) {
                    String attributeName = strError.substring(idx1, idx2-1).trim();
                    return new MissingAttribute(attributeName);
                } else {
                    return null;
                }
            }    
            // Last pattern; a message that matches none of them returns null.
            tokenMatch = "Brakuje parametru przedmiotu";
            if (!longMessage.contains(tokenMatch)) {
                return null;
            }
            String strError = longMessage;
            int idx1 = strError.indexOf(tokenMatch) + tokenMatch.length() + 1;
            int idx2 = strError.indexOf(".", idx1);
            if (idx2 > idx1) {
                String attributeName = strError.substring(idx1, idx2).trim();
                return new MissingAttribute(attributeName);
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Any parsing error is logged and gives null.
            logger.error("error on checkMissingAttribute for {}", longMessage, ex);
            return null;
        }
    }         
    
    /**
     * Turns an eBay response into the listing's message, class and code, and applies its side
     * effects: item id and URL from ItemID, unlinking of items that are gone, and closing of ended
     * items without stock. New error text is appended to the existing message, and angle brackets
     * are escaped before it is stored.
     */
    private void addErrorMsgToListing(JSONObject response, ListingBundle listingBundle) throws Exception {
        Listing listing = listingBundle.getListing();
        if (response.has("Errors")) {
            // The existing message starts the new text, with a line break only when it is
            // non-empty.
            String errorMsg = listing.getMessage_content() + (listing.getMessage_content().isEmpty() ? "" : "\n");
            JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
            for (int j = 0; j < errors.length(); j++) {
                JSONObject error = errors.getJSONObject(j);
                String errorCode = error.get("ErrorCode").toString();
                String longMessage = error.getString("LongMessage");
                String severity = error.getString("SeverityCode").toLowerCase();
                // A mandatory item specific error that is not a warning gets the listing's
                // category appended; when placeholders are enabled, a placeholder attribute is
                // tried with the name parsed from the message, and the outcome is appended as
                // well.
                if (errorCode.equals("21919303") && !severity.equals("warning")) {
                        error.put("LongMessage", longMessage+ " (channel_category: " + listing.getChannel_category() + ")");
                        if (createAttributePlaceholder){
                            
                            MissingAttribute res = checkMissingAttribute(longMessage);
                            if (res!=null) {
                                String result = createMandatoryAttributePlaceholder(res.getAttributeName(), listingBundle);
                                if (StringUtils.isNotBlank(result)) {
                                   error.put("LongMessage", error.getString("LongMessage") + " (" + result + ")");                                   
                                }
                            } else {

                                error.put("LongMessage", error.getString("LongMessage") + " (unable to define attribute name)");                                   
                            }
                        }
                }
                // This one warning code is left out of the message.
                if (severity.equals("warning") && (errorCode.equals("21919456"))) {
                    continue;
                }
                // Code 1047, and code 17 for updates, closes and deletes, is not recorded as an
                // error; an update is also unlinked from the item and gets a warning.
                if (errorCode.equals("1047") || ((errorCode.equals("17")) && (listing.getAction().equals("update") || listing.getAction().equals("close") || listing.getAction().equals("delete")))) {
                    if (listing.getAction().equals("update")) {
                        listing.setListing_id("");
                        listing.setActive(0);
                        listing.setUrl("");
                        listing.setMessage_class("warning");
                        listing.setMessage_content("The item doesn't not exist or can't be accessed. The offer has been unlinked from Veldeza");
                        listing.setMessage_code("");
                    }
                    continue;
                }
                if (errorCode.equals("488") || errorCode.equals("21919067")) {
                    try {
                        // The item id comes from the second ErrorParameter; if it cannot be read,
                        // the error is recorded instead.
                        listing.setListing_id(error.getJSONArray("ErrorParameters").getJSONObject(1).get("Value").toString());
                        this.setListingUrl(listing);
                    } catch (Exception ex) {
                        errorMsg += errorCode + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage") + "\n";
                        listing.setMessage_class("error");
                        listing.setMessage_code(errorCode);
                    }
                } else if (((errorCode.equals("291")) || (error.has("ShortMessage") && error.getString("ShortMessage").toLowerCase().contains("auction ended")))
                        && listingBundle.getListing().getQuantity() <= 0) {
                    // An ended item without stock is unlinked and turned into a close with a
                    // warning, and the method returns at once, so later errors, Message and ItemID
                    // are not applied.
                    listing.setListing_id("");
                    listing.setActive(0);
                    listing.setMessage_class("warning");
                    listing.setMessage_code("");
                    listing.setMessage_content("Listing is closed on marketplace so has been removed from Veldeza offers");
                    listing.setAction("close");
                    listing.setUrl("");
                    return;
                } else {
                    // Any other error adds severity, code and both messages, each parameter value
                    // not already in the long message, and a help link for known codes.
                    errorMsg += error.getString("SeverityCode") + " " + errorCode + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage");
                    try {
                        JSONArray errParams = MpUtils.getJSONArray(error, "ErrorParameters");
                        for (int i = 0; i < errParams.length(); i++) {
                            if (!error.getString("LongMessage").contains(errParams.getJSONObject(i).get("Value").toString())) {
                                errorMsg += " (" + errParams.getJSONObject(i).get("ParamID").toString() + " - " + errParams.getJSONObject(i).get("Value").toString() + ")";
                            }
                        }
                    } catch (Exception ex) {}
                    errorMsg += this.addHelpOnlineLinkToListingErrorMsg(error);
                    errorMsg += "\n";
                    listing.setMessage_code(errorCode);
                    // Code 240 is fatal; a warning raises the class only while it is still none;
                    // anything else is an error.
                    if (errorCode.equals("240")) {
                        listing.setMessage_class("fatal");
                    } else if (severity.equals("warning")) {
                        if (listing.getMessage_class().equals("none")) {
                            listing.setMessage_class("warning");
                        }
                    } else {
                        listing.setMessage_class("error");
                    }
                }
            }
            // The joined text replaces the listing message, with < and > escaped.
            listing.setMessage_content(errorMsg.replace("<", "&lt;").replace(">", "&gt;"));
        }
        String message = MpUtils.getStringIfSet(response, "Message");
        if (!StringUtils.isBlank(message)) {
            // A top-level Message is put in front of the listing's message.
            listing.setMessage_content(message.replace("<", "&lt;").replace(">", "&gt;") + "\n" + listing.getMessage_content());
        }
        // An ItemID in the response sets the listing id and its URL.
        if (response.has("ItemID")) {
            listing.setListing_id(response.get("ItemID").toString());
            this.setListingUrl(listing);
        }
    }

    /**
     * True when at least one of the nine image URLs is non-blank.
     */
    private boolean isProductImagesValid(Product product) {
        boolean ret = true;
        if (StringUtils.isBlank(product.getUrl_image1())
        && (StringUtils.isBlank(product.getUrl_image2()))
        && (StringUtils.isBlank(product.getUrl_image3()))
        && (StringUtils.isBlank(product.getUrl_image4()))
        && (StringUtils.isBlank(product.getUrl_image5()))
        && (StringUtils.isBlank(product.getUrl_image6()))
        && (StringUtils.isBlank(product.getUrl_image7()))
        && (StringUtils.isBlank(product.getUrl_image8()))
        && (StringUtils.isBlank(product.getUrl_image9()))) {
            ret = false;
        }
        return ret;
    }

    // Fetches orders backwards in 29-day chunks, going back at most 90 days
    private OrdersBundle syncGetOrders(Date _fromDate, Date toDate) {
        // Example: a request for the last 40 days runs the chunk from now minus 29 days to now,
        // then now minus 58 days clamped to now minus 40 up to now minus 29, and stops because
        // that chunk start equals fromDate. Within a chunk, pages are fetched while HasMoreOrders
        // is true.
        OrdersBundle ret = new OrdersBundle();
        ret.orderBundles = new ArrayList<>();
        try {
            Date fromDate;
            // Start dates earlier than MpUtils.dateAddDay(null, -90) are moved up to it.
            if (_fromDate.compareTo(MpUtils.dateAddDay(null, -90))<0) {
                fromDate = MpUtils.dateAddDay(null, -90);
            } else {
                fromDate = _fromDate;
            }
            Integer daysInChunks = 29;
            Date myToDate = toDate;
            Date myFromDate;
            do {
                myFromDate = MpUtils.dateAddDay(myToDate, -daysInChunks);
                if (myFromDate.compareTo(fromDate)<0) {
                    myFromDate = fromDate;
                }
                Integer pageNumber = 0;
                JSONObject eBayResponse;
                do {
                    pageNumber = pageNumber + 1;
                    eBayResponse = this.getOrdersByPageNumber(myFromDate, myToDate, pageNumber, ret);
                }
                while (eBayResponse.getBoolean("HasMoreOrders"));
                // The next chunk ends where this one started; the loop ends once a chunk start has
                // been clamped to fromDate.
                myToDate = MpUtils.dateAddDay(myToDate, -daysInChunks);
            } while (myFromDate.compareTo(fromDate) != 0);
            return ret;
        } catch (RuntimeException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".syncGetOrders", ex);
        }
    }

    /**
     * Fetches one page of 25 seller orders modified in the range, with final value fees, and adds
     * each converted order to ret. The raw response is returned so the caller can read
     * HasMoreOrders.
     */
    private JSONObject getOrdersByPageNumber(Date myFromDate, Date myToDate, Integer pageNumber, OrdersBundle ret) {
        JSONObject params;
        params =  new JSONObject();
        params.put("ModTimeFrom", MpUtils.date2iso(myFromDate));
        params.put("ModTimeTo", MpUtils.date2iso(myToDate));
        params.put("OrderRole", "Seller");
        params.put("DetailLevel", "ReturnAll");
        params.put("IncludeFinalValueFee", true);
        JSONObject pagination = new JSONObject();
        pagination.put("EntriesPerPage", 25);
        params.put("Pagination", pagination);
        pagination.put("PageNumber", pageNumber);
        params.put("Pagination", pagination);
        JSONObject eBayResponse = this.xmlRequest("GetOrders", params);
        if (eBayResponse.getJSONObject("PaginationResult").getInt("TotalNumberOfEntries") > 0) {
            // OrderArray may be present without being an object, and then nothing from this page
            // is added.
            if (eBayResponse.has("OrderArray") && (eBayResponse.get("OrderArray") instanceof JSONObject)) {
                JSONArray eBayOrders = MpUtils.getJSONArray(eBayResponse.getJSONObject("OrderArray").get("Order"));
                for (int i = 0; i < eBayOrders.length(); i++) {
                    JSONObject eBayOrder = eBayOrders.getJSONObject(i);
                    OrderBundle ob = this.getOrderBundle(eBayOrder);
                    // Orders whose payment code is none, ignoring case, are dropped.
                    if(!ob.getOrder_head().getPayment_code().equalsIgnoreCase("none")) {
                        ret.orderBundles.add(ob);
                    }
                }
            }
        }
        return eBayResponse;
    }
    
    /**
     * Adds one custom store category under the given parent with SetStoreCategories and returns
     * the created category object. Names containing <, > or & are refused before any call. Errors
     * coded 21916686 are ignored, and when they are the only ones the method returns null, which
     * makes mapShopCategories stop.
     */
    private JSONObject createShopCategory(String parentCategoryId, String category_name) {
        if (category_name.contains("<") || category_name.contains(">") || category_name.contains("&")) {
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Trying to create category with name [" + category_name + "] - Ebay category names can't contain characters < > & ");            
        }
        JSONObject jParams = new JSONObject();
        JSONObject ret = null;
        jParams = new JSONObject();
        jParams.put("Action", "Add");
        jParams.put("DestinationParentCategoryID", parentCategoryId);
        JSONObject storeCategory = new JSONObject();
        storeCategory.put("Name", category_name);
        JSONObject storeCategories = new JSONObject();
        storeCategories.put("CustomCategory", storeCategory);
        jParams.put("StoreCategories", storeCategories);
        try {
            JSONObject response = this.xmlRequest("SetStoreCategories", jParams, false);
            if (response.has("Errors")) {
                JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
                String errorMsg = "";
                for (int j = 0; j < errors.length(); j++) {
                    JSONObject error = errors.getJSONObject(j);
                    // Every other error is collected with its help link and causes an
                    // MP_SYS_ERROR.
                    if (!error.get("ErrorCode").toString().equals("21916686")) {
                        errorMsg += error.get("ErrorCode").toString() + ": " + error.getString("ShortMessage") + " - " + error.getString("LongMessage") + this.addHelpOnlineLinkToListingErrorMsg(error) + "\n";
                    }
                }
                if (!errorMsg.isEmpty()) {
                    throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\n" + errorMsg);
                }
            } else if (response.has("CustomCategory")) {
                // The new category sits nested as CustomCategory inside CustomCategory in the
                // response.
                ret = response.getJSONObject("CustomCategory").getJSONObject("CustomCategory");
            } else {
                throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\nUnknown error\n" + response.toString(4));
            }
        } catch (MarketplaceException ex) {
            // Both kinds of error are wrapped again with the category name in front of the
            // message.
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\n" + ex.getOriginalMessage(), ex);
        } catch (RuntimeException ex) {
            throw new MarketplaceException("MP_SYS_ERROR", this.getClass().getSimpleName() + ".createShopCategory", "Category name : " + category_name + "\n" + ex.getMessage(), ex);
        }        
        return ret;
    }



    /**
     * Checks listings before anything is sent. A listing with errors is removed from the input
     * bundle, marked error with MP_LISTING_ERROR_PRE_SEND and done, and returned in the result; a
     * listing with only warnings stays in the input with a warning message. Close and delete
     * actions are not checked.
     */
    protected ListingsBundle avoidFatalOnSetListings(ListingsBundle listingsBundle) {

        ListingsBundle ret=new ListingsBundle();
        ret.setListingBundles(new ArrayList<>());
        ret.setIs_for_channel_only(true);

        Iterator<ListingBundle> iter = listingsBundle.getListingBundles().listIterator();
        while (iter.hasNext()) {
            ListingBundle listingBundle = iter.next();
            Listing listing = listingBundle.getListing();

            if(listing.getAction().equals("delete") || listing.getAction().equals("close")){
                continue;
            }

            Product product = listingBundle.getProduct();
            List<ProductVariation> productVariations = listingBundle.getProductVariations();
            String errorMessage="";
            String warningMessage="";
            if(product==null && (listing.getAction().equals("insert") || listing.getAction().equals("update"))){
                errorMessage+="Product cannot be null\n";
            }else if(product!=null && "update".equals(listing.getAction()) && !isProductImagesValid(product)){
                // An update whose product has no image at all becomes a close with a warning.
                listing.setAction("close");
                warningMessage += "listing closed because url_image is missing\n";
            }

            if(listing.getAction().equals("insert") || listing.getAction().equals("update")) {
                if (listing.getChannel_category() == null || listing.getChannel_category().isEmpty()) {
                    errorMessage += "listing channel category is required\n";
                }

                // A price is required only when stock is above zero.
                if (listing.getPrice() <= 0 && listing.getQuantity() > 0) {
                    errorMessage += "listing price is required\n";
                }

                if(product!=null){
                    if(!isProductImagesValid(product) && listing.getAction().equals("insert")){
                        errorMessage += "listing closed because url_image is missing\n";
                    }
                }
            }

            if(listing.getAction().equals("insert") || listing.getAction().equals("update")){
                ShippingSetting shippingSetting = listingBundle.getShippingSetting();
                // Shipping details are checked only when no marketplace rule is used: among
                // enabled details the first may not be international, and each one needs a
                // shipping code.
                if (shippingSetting.getMarketplace_rule().isEmpty()) {
                    for(Integer idx=0 ; idx<shippingSetting.getDetails().size() ; idx++){
                        ShippingSettingDetail shippingSettingDetail = shippingSetting.getDetails().get(idx);
                        if(shippingSettingDetail.getIs_enabled()){
                            if(idx==0 && shippingSettingDetail.getIs_international()){
                                errorMessage+="first shipping mode can not be international\n";
                            }
                            if (shippingSettingDetail.getShipping_code().isEmpty()) {
                                errorMessage += "shipping_code of shipping details nr. " + idx.toString() + " is required\n";
                            }
                        }
                    }
                }

                PaymentSetting paymentSetting = listingBundle.getPaymentSetting();
                for(String paymentCode : paymentSetting.getPayment_codes()){
                    if(paymentCode.equalsIgnoreCase("paypal") && paymentSetting.getPaypal_email().isEmpty()){
                        errorMessage += "paypal email is required if paypal payment enabled\n";
                    }
                    // Cash on delivery needs a shipping detail whose cod cost is set on the first
                    // entry.
                    if(paymentCode.equalsIgnoreCase("cod") && (shippingSetting.getDetails().isEmpty() || shippingSetting.getDetails().get(0).getCod_cost() == null)){
                        errorMessage += "COD cost is required if COD payment enabled\n";
                    }
                }
            }

            if(productVariations!=null && !productVariations.isEmpty()){
                for (ProductVariation productVariation : productVariations) {
                    // A non-empty EAN is padded with MpUtils.padEAN before the check; an invalid
                    // one is an error for inserts and a warning otherwise, and is cleared either
                    // way.
                    productVariation.setEan(productVariation.getEan().trim().isEmpty()?"":MpUtils.padEAN(productVariation.getEan()));
                    if (!MpUtils.checkEAN(productVariation.getEan())) {
                        if(listing.getAction().equals("insert")){
                            errorMessage += "EAN "+productVariation.getEan()+" of variation is invalid\n";
                        }else{
                            warningMessage += "EAN "+productVariation.getEan()+" of variation is invalid\n";
                        }
                        productVariation.setEan("");
                    }

                    // A variation without attributes skips the image attribute check.
                    if(productVariation.getAttributes().isEmpty()){
                        errorMessage += "Variation SKU "+productVariation.getSku()+" has no attributes\n";
                        continue;
                    }

                    // A variation image must name one of the variation's own attributes as
                    // url_image_attribute.
                    if (!productVariation.getUrl_image().isEmpty() && !productVariation.getAttributes().containsKey(productVariation.getUrl_image_attribute())) {
                        errorMessage += "Variation with SKU "+productVariation.getSku()+" has url_image_attribute as "+productVariation.getUrl_image_attribute()+" but no attribute with this name\n";
                    }
                }
            }else if(product!=null){
                product.setEan(product.getEan().trim().isEmpty()?"":MpUtils.padEAN(product.getEan()));
                if(!MpUtils.checkEAN(product.getEan())){
                    if(listing.getAction().equals("insert")){
                        errorMessage += "EAN "+product.getEan()+" is invalid\n";
                    }else{
                        warningMessage += "EAN "+product.getEan()+" is invalid\n";
                    }
                    product.setEan("");
                }

                if(Strings.isNullOrEmpty(listing.getTitle())){
                    errorMessage += "Empty Title. - You must enter a title for your item.\n";
                }
            }

            if(!errorMessage.isEmpty()){
                listing.setMessage_class("error");
                listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                // Warnings follow the errors in the message of a rejected listing.
                listing.setMessage_content(errorMessage+warningMessage);
                listing.setStatus("done");
                ret.getListingBundles().add(listingBundle);
                iter.remove();
                continue;
            }else if(!warningMessage.isEmpty()){
                listing.setMessage_class("warning");
                listing.setMessage_code(MP_LISTING_ERROR_PRE_SEND);
                listing.setMessage_content(warningMessage);
            }
        }

        return ret;
    }

    /**
     * Fakes one action after half a second: the random draw gives error between 0.42 and 0.52,
     * warning between 0.52 and 0.58, fatal between 0.58 and 0.63, and otherwise leaves the class
     * as it was. A random UUID becomes the listing id unless the class is error or fatal.
     */
    protected void listingAction_simulation(Listing listing){
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {}
        listing.setStatus("waiting");
        Double random = Math.random();
        if(random>0.42 && random<0.52){
            listing.setMessage_class("error");
            listing.setMessage_content("zumpa zumpa");
        }else if(random>0.52 && random<0.58){
            listing.setMessage_class("warning");
            listing.setMessage_content("zumpa zumpa");
        }else if(random>0.58 && random<0.63){
            listing.setMessage_class("fatal");
            listing.setMessage_content("zumpa zumpa");
        }
        if(!listing.getMessage_class().equals("fatal") && !listing.getMessage_class().equals("error")){
            listing.setListing_id(UUID.randomUUID().toString());
        }
    }

    protected Shop_category_mapsBundle mapShopCategories_simulation(Shop_category_mapsBundle shop_category_mapsBundle) {
        // Delay in milliseconds: random × 300000, with 120000 added to values up to 120000; 0.1
        // gives 30000 + 120000 = 150000, while 0.5 gives 150000 unchanged.
        Long response_delay = Double.valueOf((Math.random()*60000.0)*5.0).longValue();
        response_delay += (response_delay>120000L?0L:120000L);
        try {
            Thread.sleep(response_delay);
        } catch (InterruptedException ie) {
            throw new RuntimeException("Interrupted while sleeping on EbayDriver.mapShopCategories_simulation", ie);
        }
        for (Shop_category_map shop_category_map : shop_category_mapsBundle.getShop_category_maps()) {
            // Each map gets a random UUID as its category id.
            shop_category_map.setShop_category_id(UUID.randomUUID().toString());
        }
        return shop_category_mapsBundle;
    }

    private void setListingUrl(Listing listing) throws Exception {
        listing.setUrl(getListingUrl(listing));
    }

    /**
     * Item page address: the site from EbayCodes, the itm path segment and the listing id.
     */
    private String getListingUrl(Listing listing) {
        return ebayCodes.getSite()+"/itm/"+listing.getListing_id();
    }

    /**
     * Loads the store category structure once with GetStore and indexes levels one to three by
     * lowercased names joined with |||, for example shoes and shoes|||running. A missing Store
     * leaves an empty map that is still cached, so later calls return it without asking again.
     */
    public Map<String, JSONObject> getMpStoreCategoriesMapByName() {
        if (mpStoreCategoriesMap==null){
            mpStoreCategoriesMap=new HashMap<>();
            JSONObject jParams=new JSONObject();
            jParams.put("CategoryStructureOnly", "true");
            JSONObject eBayResponse=xmlRequestTrace("GetStore", jParams, true).getResponse();
            String keySep="|||";
            JSONObject store=eBayResponse.optJSONObject("Store");
            if(store==null){
                return mpStoreCategoriesMap;
            }
            JSONArray mpStoreCategoryArray = MpUtils.getJSONArray(store.getJSONObject("CustomCategories").get("CustomCategory"));
            for (int i = 0; i < mpStoreCategoryArray.length(); i++) {
                JSONObject mpStoreCategory = mpStoreCategoryArray.getJSONObject(i);
                String keyLevel1 = mpStoreCategory.get("Name").toString().toLowerCase();
                mpStoreCategoriesMap.put(keyLevel1,mpStoreCategory);
                if(mpStoreCategory.has("ChildCategory")) {
                    JSONArray mpStoreChildCategoryArrayLevel2 = MpUtils.getJSONArray(mpStoreCategory.get("ChildCategory"));
                    for (int j=0;j<mpStoreChildCategoryArrayLevel2.length();j++){
                        JSONObject mpStoreCategoryLevel2 = mpStoreChildCategoryArrayLevel2.getJSONObject(j);
                        String keyLevel2 = keyLevel1 + keySep + mpStoreCategoryLevel2.get("Name").toString().toLowerCase();
                        mpStoreCategoriesMap.put(keyLevel2, mpStoreCategoryLevel2);
                        if (mpStoreCategoryLevel2.has("ChildCategory")) {
                            JSONArray mpStoreChildCategoryArrayLevel3 = MpUtils.getJSONArray(mpStoreCategoryLevel2.get("ChildCategory"));
                            for (int y = 0; y < mpStoreChildCategoryArrayLevel3.length(); y++) {
                                JSONObject mpStoreCategoryLevel3 = mpStoreChildCategoryArrayLevel3.getJSONObject(y);
                                String keyLevel3 = keyLevel2 + keySep + mpStoreCategoryLevel3.get("Name").toString().toLowerCase();
                                mpStoreCategoriesMap.put(keyLevel3, mpStoreCategoryLevel3);
                            }
                        }
                    }
                }
            }
        }
        return mpStoreCategoriesMap;
    }

    // maps known eBay error codes to the matching help page
    private String addHelpOnlineLinkToListingErrorMsg(JSONObject error){
        // Two known codes get a help path wrapped in the help link placeholders; other codes give
        // an empty string.
        String ret="";
        String errorCode=error.get("ErrorCode").toString();
        if(errorCode.equals("21916675")){
            ret="guida-linea-veldeza/pre-vendita-impostazioni-ebay/#limite-categorie-ebay";
        }else if(errorCode.equals("17470")){
            ret="guida-linea-veldeza/configurazione-ebay-veldeza/#ebay-rinnovo-token";
        }
        if(!ret.isEmpty()){
            ret=helpOnlineLinkPlaceholderBegin+ret+helpOnlineLinkPlaceholderEnd;
        }

        return ret;
    }

    /**
     * Created once with the driver's settings; descriptions are cleaned by removing the current
     * and two older listing logo strings.
     */
    private EbayGetExtendedListing getEbayGetExtendedListing(){
        if(ebayGetExtendedListing == null){
            ebayGetExtendedListing = new EbayGetExtendedListing(
                    credentialBundle,
                    maxThread,
                    ebayCodes,
                    ebayXmlRequestService,
                    this::getListingUrl,
                    d -> d.replace(listingSRLogo, "").replace(oldListingSRLogo, "").replace(oldOldListingSRLogo, ""),
                    getDriverLogger().orElse(DriverLogger.NOOP)
            );
        }
        return ebayGetExtendedListing;
    }

    /**
     * Async mode uses the asynchronous reader with the system bundle; otherwise listings are read
     * synchronously. Both pass an empty seller input.
     */
    private ListingsBundle unifiedGetListings(SystemBundle systemBundle, Map<String, Channel> channelsMap, EbayGetExtendedListing.GetSellerOutput getSellerOutput){
        if(asyncMode){
            return getEbayGetExtendedListing().asyncGetListings(systemBundle, channelsMap, EbayGetExtendedListing.GetSellerInput.emptyInput, getSellerOutput);
        }
        return getEbayGetExtendedListing().syncGetListings(channelsMap, EbayGetExtendedListing.GetSellerInput.emptyInput, getSellerOutput);
    }

    /**
     * Reads only the given SKUs, synchronously and with descriptions.
     */
    public ListingsBundle getListingsBySkus(Map<String, Channel> channelsMap, List<String> skus){
        EbayGetExtendedListing.GetSellerInput getSellerInput=new EbayGetExtendedListing.GetSellerInput(skus);
        return getEbayGetExtendedListing().syncGetListings(channelsMap, getSellerInput, EbayGetExtendedListing.GetSellerOutput._withDescription);
    }

    /**
     * Serves category attributes from the cache or fetches them, all under the map's lock, so
     * concurrent listing threads fetch each category once. The bundle is cached before the fetch
     * fills its lists, and later callers receive those same list instances.
     */
    private void getMpCategoryAttributes(ChannelCategoryBundle cb) throws Exception {
        synchronized (categoryAttributesMap){
            String category_id = cb.getChannel_category().getCategory_id();
            if (categoryAttributesMap.containsKey(category_id)) {
                cb.setAttributes(categoryAttributesMap.get(category_id).getAttributes());
                cb.setValues(categoryAttributesMap.get(category_id).getValues());
            } else {
                List<Channel_category_attribute> channel_category_attributes = new ArrayList<>();
                Map<String, Channel_category_attribute_value> channel_category_attribute_values = new HashMap<>();
                cb.setAttributes(channel_category_attributes);
                cb.setValues(channel_category_attribute_values);
                categoryAttributesMap.put(category_id, cb);
                retrieveCategoryAttributes_newApi(category_id, cb);
            }
        }
    }

    private void retrieveCategoryAttributes_newApi(String category_id, ChannelCategoryBundle cb) throws Exception {
        RequestParameters params = new RequestParameters();
        params.setCategoryId(category_id);
        params.setMarketplaceId(ebayCodes.getMarketplaceId2());
        // A tree id is requested only for a locale not yet in categoryTreeIdMap.
        if(!categoryTreeIdMap.containsKey(apiCredentials.getEbayCodes().getLocale())){
            categoryTreeIdMap.put(apiCredentials.getEbayCodes().getLocale(), restServer.getDefaultCategoryTreeId(params));
        }
        params.setCategoryTreeId(categoryTreeIdMap.get(apiCredentials.getEbayCodes().getLocale()));

        List<EbayAspect> aspects=restServer.getItemAspectsForCategory(params);

        if (CollectionUtils.isNotEmpty(aspects)) {
            aspects.forEach((aspect) -> {
                Channel_category_attribute channel_category_attribute=new Channel_category_attribute();
                channel_category_attribute.setChannel(cb.getChannel_category().getChannel());
                channel_category_attribute.setCategory_id(category_id);
                channel_category_attribute.setAttribute_code(aspect.getLocalizedAspectName());
                if(aspect.getAspectConstraint()!=null){
                    Boolean applyVariation=Boolean.TRUE.equals(aspect.getAspectConstraint().getAspectEnabledForVariations());
                    Boolean required=Boolean.TRUE.equals(aspect.getAspectConstraint().getAspectRequired());
                    // 1 marks a required aspect, 2 an optional one, 0 the other target: an aspect
                    // enabled for variations and required gives variation 1 and product 0, and one
                    // not enabled for variations and optional gives product 2 and variation 0.
                    // Without a constraint neither is set.
                    channel_category_attribute.setApply_variation(applyVariation?(required?1:2):0);
                    channel_category_attribute.setApply_product(!applyVariation?(required?1:2):0);
                }

                StringBuilder attribute_values_blob=new StringBuilder();
                // attribute_values holds the values as an array of quoted, escaped strings
                String comma="";
                if (CollectionUtils.isNotEmpty(aspect.getAspectValues())) {
                    for (EbayAspectValue value : aspect.getAspectValues()) {
                        String localizedValue=value.getLocalizedValue();
                        Channel_category_attribute_value channel_category_attribute_value=new Channel_category_attribute_value();
                        channel_category_attribute_value.setChannel(channel_category_attribute.getChannel());
                        channel_category_attribute_value.setAttribute_code(channel_category_attribute.getAttribute_code());
                        channel_category_attribute_value.setAttribute_value(localizedValue);
                        channel_category_attribute_value.setAttribute_label(localizedValue);
                        // Values are keyed by attribute code and value joined with an underscore.
                        cb.getValues().put(channel_category_attribute_value.getAttribute_code() + "_" + channel_category_attribute_value.getAttribute_value(), channel_category_attribute_value);
                        attribute_values_blob
                                .append(comma)
                                .append("\"").append(
                                        localizedValue
                                                .replace("\"", "\\\"")
                                                .replace("\r", "\\\r")
                                                .replace("\n", "\\\n")
                                ).append("\"");
                        comma=",";
                    }
                }
                // Example: values A and B"C are stored as ["A","B\"C"].
                channel_category_attribute.setAttribute_values("["+attribute_values_blob.toString()+"]");
                cb.getAttributes().add(channel_category_attribute);
            });
        }
    }

    /**
     * Makes sure the product has an attribute named like the missing item specific. If one with a
     * non-blank value exists it is moved to the front of the attributes array; otherwise a new one
     * is added with EbayCodes' unavailable product identifier as value, and attributes is added to
     * the product's fields_lock. Returns an empty string on success or the exception message.
     */
    private String createMandatoryAttributePlaceholder(String attributeName, ListingBundle listingBundle) {
        String ret="unable to create placeholder in product.attributes or product.variations\n";
        try {
            Listing listing=listingBundle.getListing();
            Product product=listingBundle.getProduct();
            Channel_category channel_category=new Channel_category();
            channel_category.setCategory_id(listing.getChannel_category());
            channel_category.setChannel(credentialBundle.getChannel().getId());
            ChannelCategoryBundle cb=new ChannelCategoryBundle();
            cb.setChannel_category(channel_category);
            // Loads the category's attributes into the shared cache.
            getMpCategoryAttributes(cb);

            // withArrayProperty returns the attributes array of the product JSON, creating it when
            // absent.
            ArrayNode attributes=product.getAttributes().withArrayProperty("attributes");

            // A name match counts only when its value is non-blank, compared ignoring case.
            boolean attributeAlreadyExist=StreamSupport.stream(
                    attributes.spliterator(),
                    false).anyMatch(att -> {
                        if(!att.path("name").asText("").equalsIgnoreCase(attributeName)){
                            return false;
                        }
                        if(att.path("value").asText("").trim().isEmpty()){
                            return false;
                        }
                        return true;
                    })
            ;

            if(attributeAlreadyExist){
                // moves the first matching attribute past the head of the list to the front
                for(int i=0;i<attributes.size();i++){
                    ObjectNode att = (ObjectNode) attributes.get(i);
                    if(att.path("name").asText("").equalsIgnoreCase(attributeName) && i!=0){
                        attributes.insert(0, attributes.remove(i));
                        break;
                    }
                }
                ret="";
            }else{
                ObjectNode newAttribute=JsonNodeFactory.instance.objectNode();
                newAttribute.put("name", attributeName);
                newAttribute.put("value", ebayCodes.getUnavailableProductIdentifier());
                attributes.add(newAttribute);
                // fields_lock is a comma-separated list and attributes is added once: title
                // becomes title,attributes, and a null value becomes attributes.
                String fieldsLock=product.getFields_lock();
                if(fieldsLock==null){
                    product.setFields_lock("attributes");
                }else if(!fieldsLock.contains("attributes")){
                    product.setFields_lock(fieldsLock+",attributes");
                }
                ret="";
            }
        } catch (Exception ex) {
            ret=ex.getLocalizedMessage();
        }
        return ret;
    }

    /**
     * Retrieves details of an eBay marketplace listing, using the specified listing_id.
     */
    public ListingBundle getListingById(String listingId) {
        // Reads the listing with its description through the shared reader.
        return getEbayGetExtendedListing().getExtendedListing(listingId, EbayGetExtendedListing.GetSellerOutput._withDescription);
    }

    /**
     * This method and the two after it read policy and label data for the given marketplace id
     * straight from the REST client.
     */
    public List<APIServer.RegulatoryPolicy> getRegulatoryPolicies(String marketplaceId) {
        return getRestServer().getRegulatoryPolicies(marketplaceId);
    }

    public String getHazardousMaterialsLabels(String marketplaceId) {
        return getRestServer().getHazardousMaterialsLabels(marketplaceId);
    }

    public List<String> getProductSafetyLabels(String marketplaceId) {
        return getRestServer().getProductSafetyLabels(marketplaceId);
    }
}

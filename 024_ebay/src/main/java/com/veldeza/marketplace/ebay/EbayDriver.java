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

public class EbayDriver extends MarketplaceDriver {
	private static final Logger logger = LoggerFactory.getLogger(EbayDriver.class);

	private HashMap<String, String> ruNames;
	public static class EBAY_RESULTS extends RESULTS {
		public final static String EBAY_ERROR = "EBAY_ERROR";
	}

	private String apiVersion = "967";

	private Integer shopCategoryMaxLen = 30;
	private HashMap<String, JSONObject> mpStoreCategoriesMap;
	private final HashMap<String, ChannelCategoryBundle> categoryAttributesMap = new HashMap<String, ChannelCategoryBundle>();
	private final HashMap<String, String> categoryTreeIdMap = new HashMap<>();
	private Boolean createAttributePlaceholder = false;

	private final EbayXmlRequestServiceImpl ebayXmlRequestService;
	private final APIServer restServer;
	private final EbayAPICredentials apiCredentials;
	private final EbayExtraInfo ebayExtraInfo;
	private final EbayCodes ebayCodes;
	private ExecutorService setListingActionsExecutor;
	private BlockingQueue<ListingBundle> setListingActionsBlockingQueue;
	private EbayGetExtendedListing ebayGetExtendedListing;

	public EbayDriver(CredentialBundle credentialBundle) {
		this(credentialBundle, EbayAPICredentials.buildByCredentialBundle(credentialBundle));
	}
	public EbayDriver(CredentialBundle credentialBundle, EbayAPICredentials ebayAPICredentials) {
		super(credentialBundle);
		apiCredentials = ebayAPICredentials;
		ruNames = new HashMap<String, String>();
		String casualMapId = ebayAPICredentials.getCasualMapId();

		// RuName per application id
		if (credentialBundle.credential.getContext().equals("sandbox")) {
			// In sandbox the RuName is keyed by this credential's own app id; in production only
			// the fixed app ids get one.
			ruNames.put(casualMapId, "SANDBOX_RUNAME_PLACEHOLDER");
		} else {
			ruNames.put("PROD_APP_ID_1_PLACEHOLDER", "PROD_RUNAME_1_PLACEHOLDER");

			ruNames.put("PROD_APP_ID_2_PLACEHOLDER", "PROD_RUNAME_2_PLACEHOLDER");
		}
		// set the marketplace_app_id field with the App ID
		if (credentialBundle.credential.getMarketplace_app_id().isEmpty())
			credentialBundle.credential.setMarketplace_app_id(casualMapId);

		ebayExtraInfo = new EbayExtraInfo(this.credentialBundle);
		ebayCodes = new EbayCodes(credentialBundle);

		ebayXmlRequestService = new EbayXmlRequestServiceImpl(apiCredentials, connectionTimeout, communicationTimeout);
		restServer = new APIServer(apiCredentials);
	}

	public APIServer getRestServer() {
		return restServer;
	}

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
		ProfitLossData data = new ProfitLossData(order);
		// A VAT of zero on the order means "not set", so the default rate applies; both are
		// percentages, e.g. 22 becomes 0.22.
		Double vat = (data.vat == 0 ? default_vat : data.vat) / 100;
		// Gross revenue is taken as VAT-inclusive and divided by 1 + vat before subtracting costs,
		// e.g. (2 * 61 + 0 - 0) / 1.22 = 100, minus fees and costs.
		Double ret = ((data.rquantity * data.rprice + data.rshipping_price - data.rrefund_price) / (1 + vat)) - data.rshipping_cost - data.rmarketplace_fee - data.rpaypal_fee - (data.rquantity * data.rprice_cost);
		// Cash-on-delivery charges are subtracted when either the order or its master payment code
		// is "cod".
		if (data.payment_code.equalsIgnoreCase("cod") || data.masterPaymentCode.equalsIgnoreCase("cod")) {
			ret = ret - data.rcod_price;
		}
		// Conversion uses the key currency + default currency, e.g. "USDEUR"; with no such rate
		// the amount stays in the order currency.
		if (default_currency != null && !data.currency.isEmpty() && !data.currency.equalsIgnoreCase(default_currency)) {
			if (rates != null &&
					!rates.isEmpty() &&
					rates.containsKey(data.currency + default_currency)) {
				ret = ret * rates.get(data.currency + default_currency);
			}
		}
		return ret;
	}

	public Boolean checkCredential() {
		try {
			JSONObject jParams = new JSONObject();
			JSONObject eBayResponse = xmlRequest("GetTokenStatus", jParams);
			String status = eBayResponse.getJSONObject("TokenStatus").getString("Status");
			if (status.equals("Active")) {
				String expectedEIASToken = eBayResponse.getJSONObject("TokenStatus").getString("EIASToken");
				jParams = new JSONObject();
				jParams.put("DetailLevel", "ReturnAll");
				EbayXmlRequestService.EbayXmlResponse response = xmlRequestTrace("GetUser", jParams, true);
				JSONObject ebayResponseUser = response.getResponse();
				// the user must match the token
				String userEIASToken = ebayResponseUser.getJSONObject("User").getString("EIASToken");
				// A token can be active yet belong to another user, so the EIAS token of the user
				// is compared with the token's own.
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
			setFailureException(ex);
			return false;
		}
	}

	public OrdersBundle getOrders (SystemBundle systemBundle) throws Exception {
		Calendar cal = Calendar.getInstance();
		Date to = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        Date from = cal.getTime();
        // The default window is the 30 days up to now.
        return getOrders(systemBundle, from, to); // last 30 days
	}

	public OrdersBundle getOrders (SystemBundle systemBundle, Date fromDate, Date endDate) {
		// A null end date means now; a null start date is passed on as is.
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
			// A missing order shows up as a missing OrderArray or Order, which the JSON getters
			// raise as a runtime error; the saved request trace is attached to the message when
			// present.
			try {
				eBayOrder = eBayResponse.getJSONObject("OrderArray").getJSONObject("Order");
			} catch (RuntimeException ex) {
				String msg = "Order not found";
				if (response.getRequestTrace().isPresent()) {
					try {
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

	public OrdersBundle setOrdersAcceptance (SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
		return ret;
	}

	@Override
	public OrdersBundle setOrdersPayment (SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
		try {
			// mark as paid
			JSONObject jParams = new JSONObject();
			jParams.put("Paid", true);
			// one CompleteSale per order
			for (OrderBundle orderBundle: ordersBundle.orderBundles) {
				jParams.put("OrderID", orderBundle.order_head.getCode());
				xmlRequest("CompleteSale", jParams);
			}
		} catch (Exception ex) {
			exception("MP_SYS_ERROR", "setOrdersPayment", ex);
		}
		return ret;
	}

	@Override
	public OrdersBundle setOrdersShipment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
		for (OrderBundle orderBundle: ordersBundle.orderBundles) {
			try {
				// mark as shipped
				JSONObject jParams = new JSONObject();
				// These objects are created once per order and reused across its rows, so tracking
				// details put by an earlier row stay in the payload of later rows that have none
				// of their own.
				JSONObject jShipment = new JSONObject();
				JSONObject jShipmentTrackingDetails = new JSONObject();

				for (Order_row order_row: orderBundle.order_rows) {
					String courierName;
					String statusMessage;
					if (order_row.getDate_shipping() != null) {
						// The && terms bind tighter than ||, so the row's courier is used either
						// when it is a known courier code or when the head has no courier at all;
						// otherwise the head's courier wins.
						if (!order_row.getCourier_code().equals("") &&
								!MpUtils.isNull(ordersBundle.couriers) &&
								ordersBundle.couriers.containsKey(order_row.getCourier_code())
								|| orderBundle.order_head.getCourier_code().equals("")) {
							courierName = order_row.getCourier_code();
						} else {
							courierName = orderBundle.order_head.getCourier_code();
						}
						if (!MpUtils.isNull(ordersBundle.couriers) &&
								ordersBundle.couriers.containsKey(courierName)) {
							Courier c = ordersBundle.couriers.get(courierName);
							String code = c.getCode();
							if (code.equals("")) code = c.getName();
							// Known couriers are sent by code, or by name when the code is empty,
							// with underscores turned to hyphens and parentheses dropped, e.g.
							// "DHL_(EXP)" becomes "DHL-EXP".
							courierName = code.replaceAll("_", "-").replaceAll("\\(", "").replaceAll("\\)", "");
						} else {
							// Unknown courier names only get underscores turned to hyphens.
							courierName = courierName.replaceAll("_", "-");
						}
					} else {
						// A row with no shipping date is not sent; its id is appended to the
						// head's status message, separated by ";" from any existing text.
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

					// A tracking pair is sent only when both tracking code and courier are
					// non-blank; with a blank tracking code nothing is sent, and a blank courier
					// with a tracking code is also rejected by the XOR.
					boolean validCourier = !StringUtils.isBlank(trackingCode) ? !(StringUtils.isBlank(trackingCode) ^ StringUtils.isBlank(courierName)) : false;
					if (validCourier) {
						jShipmentTrackingDetails.put("ShippingCarrierUsed", courierName);
						jShipmentTrackingDetails.put("ShipmentTrackingNumber", trackingCode);
					} else if (StringUtils.isBlank(trackingCode) ^ StringUtils.isBlank(courierName)) {
						orderBundle.order_head.setStatus_message("Warning: ShippingCarrierUsed and ShipmentTrackingNumber field are mutually dependent. If only one of them is specified then it will not be sent");
					}

					jShipment.put("ShippedTime", MpUtils.date2iso(order_row.getDate_shipping()));
					jShipment.put("Notes", order_row.getShipping_note());

					if (jShipmentTrackingDetails.length() > 0) {
						jShipment.put("ShipmentTrackingDetails", jShipmentTrackingDetails);
					}

					jParams.put("Shipped", true);
					jParams.put("OrderID", orderBundle.order_head.getCode());
					jParams.put("TransactionID", order_row.getTransaction_id());
					jParams.put("Shipment", jShipment);
					// The request payload is saved before the call and the response after it, so a
					// failed call leaves the request recorded without a response.
					saveOrderHeadStatusPayloadRequest(orderBundle.order_head, jParams.toString());
					JSONObject response = xmlRequest("CompleteSale", jParams);
					saveOrderHeadStatusPayloadResponse(orderBundle.order_head, response.toString());
				}
			} catch (Exception ex) {
				orderBundle.order_head.setStatus_message(MarketplaceException.exceptionMessage(ex, true));
			}
		}
		return ret;
	}

	@Override
	public OrdersBundle setOrdersCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;
		try {
			for (OrderBundle orderBundle: ordersBundle.orderBundles) {
				// check cancellation eligibility
				JSONObject payload = new JSONObject();
				payload.put("legacyOrderId", orderBundle.order_head.getCode());
				JSONObject response = rest("cancellation/check_eligibility", null, payload);
				// An ineligible order gets the first failure reason in its status message; a null
				// response leaves the order untouched.
				if (response != null && response.getBoolean("eligible")) {
					payload.put("cancelReason", "BUYER_CANCEL_OR_ADDRESS_ISSUE");
					// The payload still holds legacyOrderId from the eligibility check and is
					// reused for the cancellation request.
					if (orderBundle.order_head.getDate_payment() != null) {
						payload.put("buyerPaid", true);
						JSONObject buyerPaidDate = new JSONObject();
						buyerPaidDate.put("value", MpUtils.date2iso(orderBundle.order_head.getDate_payment()));
						payload.put("buyerPaidDate", buyerPaidDate);
					} else {
						payload.put("buyerPaid", false);
					}
					response = rest("cancellation", null, payload);
					addOrderDriverInfo(orderBundle.order_head, "cancelId : " + response.get("cancelId").toString());
				} else if (response != null) {
					orderBundle.order_head.setStatus_message("Order is not eligible for cancellation: " + response.getJSONArray("failureReason").getString(0));
				}
			}
		} catch (Exception ex) {
			exception("MP_SYS_ERROR", "setOrdersCancellation", ex);
		}
		return ret;
	}

	@Override
	public OrdersBundle setOrdersPaymentCancellation(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		OrdersBundle ret = ordersBundle;

		// paypal payments cannot be cancelled

		for (OrderBundle orderBundle: ordersBundle.orderBundles) {
			// This only raises the error through exception(); whether that throws or the loop goes
			// on to cancel paypal orders depends on exception().
			if (orderBundle.order_head.getPayment_code().toLowerCase().equals("paypal")) {
				exception("MP_APP_ERROR", "setOrdersPaymentCancellation", "Cannot cancel paypal payment");
			}
		}

		try {
			String params = "";
			params += "<CheckoutStatus>Pending</CheckoutStatus>";
			params += "<PaymentStatus>Pending</PaymentStatus>";
			// The amount is always sent as zero euros, whatever the order's own currency.
			params += "<AmountPaid currencyID='EUR'>0.00</AmountPaid>";
			params += "<ExternalTransaction>";
			params += "<ExternalTransactionID>1</ExternalTransactionID>";
			params += "<ExternalTransactionTime>" + MpUtils.date2iso(new Date()) + "</ExternalTransactionTime>";
			params += "</ExternalTransaction>";

			// one ReviseCheckoutStatus per order
			for (OrderBundle orderBundle: ordersBundle.orderBundles) {
				// The OrderID is appended as raw text, so a code with XML special characters would
				// alter the request.
				String orderParams = params + "<OrderID>" + orderBundle.order_head.getCode() + "</OrderID>";
				xmlRequest("ReviseCheckoutStatus", orderParams);

				// clear the payment date and move "accepted" orders back to "standby"
				if (orderBundle.getOrder_head().getStatus().equals("accepted")) {
					orderBundle.getOrder_head().setStatus("standby");
				}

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

	@Override
	public GetFeedbackOrdersBundle getFeedbacks(SystemBundle systemBundle, GetFeedbackOrdersBundle ordersBundle) throws Exception {
		GetFeedbackOrdersBundle ret = ordersBundle;
		try {
			JSONObject jParams = new JSONObject();
			jParams.put("DetailLevel", "ReturnAll");
			for (GetFeedbackOrderBundle orderBundle: ordersBundle.orderBundles) {
				JSONArray srFeedbacks = new JSONArray();
				JSONObject srFeedbacksContainer = new JSONObject();
				for (GetFeedback_order_row order_row: orderBundle.order_rows) {
					// The feedback item id is built as product id, "-", transaction id.
					jParams.put("UserID", orderBundle.order_head.getBuyer_user_id());
					jParams.put("OrderLineItemID", order_row.getProduct_id() + "-" + order_row.getTransaction_id());
					JSONObject eBayResponse = xmlRequest("GetFeedback", jParams, false);
					// PaginationResult is checked first because it may be absent from the
					// response.
					if (eBayResponse.has("PaginationResult") && eBayResponse.getJSONObject("PaginationResult").getInt("TotalNumberOfEntries") > 0) {
						JSONArray eBayFeedbacks = MpUtils.getJSONArray(eBayResponse.getJSONObject("FeedbackDetailArray").get("FeedbackDetail"));
						for (int i = 0; i < eBayFeedbacks.length(); i++) {
							JSONObject eBayFeedback = eBayFeedbacks.getJSONObject(i);
							// Only entries whose Role is "seller" are kept.
							if (eBayFeedback.getString("Role").toLowerCase().equals("seller")) {
								JSONObject srFeedback = new JSONObject();
								srFeedback.put("feedback_date", MpUtils.string2Date(eBayFeedback.getString("CommentTime")));
								srFeedback.put("from_name", eBayFeedback.getString("CommentingUser"));
								srFeedback.put("feedback", eBayFeedback.getString("CommentText"));
								srFeedback.put("negative", eBayFeedback.getString("CommentType").toLowerCase().equals("negative"));
								srFeedback.put("feedback_id", eBayFeedback.get("FeedbackID").toString());
								srFeedback.put("product_id", eBayFeedback.get("ItemID").toString());
								if (eBayFeedback.has("TransactionID")) {
									srFeedback.put("transaction_id", eBayFeedback.get("TransactionID").toString());
								}
								srFeedback.put("product_title", MpUtils.getStringIfSet(eBayFeedback, "ItemTitle"));
								srFeedbacks.put(srFeedback);
							}
						}
						// The container is rewritten after each row, so an order's feedbacks hold
						// those collected so far across all its rows; rows with no entries leave
						// the field as it was.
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

}

/*
 * Connects the generic marketplace driver to Amazon for orders, listing uploads and downloads,
 * report files, lowest-price lookups and the OAuth consent steps. Every remote call goes through
 * one IApiProvider, built on first use and chosen from the credential's extra_info. Listing
 * download and listing upload each span several calls: the first starts the remote job and stores
 * its id in the SystemBundle's async session data, later calls poll and return an empty bundle
 * until the job ends, and the last call clears that data. Callers must therefore pass the same
 * SystemBundle, and for uploads the same listings in the same order, on every call. Orders are
 * read page by page, and each order's items are fetched with a further call.
 */
package com.veldeza.marketplace.amazon;

import com.amazonservices.mws.client.MwsException;
import com.amazonservices.mws.orders._2013_09_01.model.OrderItem;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.amazon_api.enums.AmzReportTypeEnum;
import com.veldeza.amazon_api.enums.ApiOrderStatusEnum;
import com.veldeza.amazon_api.sp_api.AccessTokenRequest;
import com.veldeza.amazon_api.sp_api.AuthorizationRequest;
import com.veldeza.amazon_api.sp_api.SpApiListingAttributes;
import com.veldeza.amazon_api.sp_api.SpApiListingConditionType;
import com.veldeza.amazon_api.sp_api.SpApiListingFulfillmentAvailability;
import com.veldeza.amazon_api.sp_api.SpApiListingHeader;
import com.veldeza.amazon_api.sp_api.SpApiListingMerchantShippingGroup;
import com.veldeza.amazon_api.sp_api.SpApiListingMessage;
import com.veldeza.amazon_api.sp_api.SpApiListingPatch;
import com.veldeza.amazon_api.sp_api.SpApiListingPurchasableOffer;
import com.veldeza.amazon_api.sp_api.SpApiListingsFeed;
import com.veldeza.amazon_api.sp_api.SpApiProductId;
import com.veldeza.amazon_api.sp_api.enums.AmazonChannelEnum;
import com.veldeza.amazon_api.sp_api.enums.AmzApiTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiLWAGrantTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiListingOperationTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiListingRequirementEnum;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.oauth.IOAuth2Provider;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthAuthrizationCode;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.common.oauth.exceptions.OAuthException;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.OrderBundle;
import com.veldeza.marketplace.OrdersBundle;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.amazon.enums.AmzFeedResultColumnEnum;
import com.veldeza.marketplace.amazon.enums.AmzFeedTypeEnum;
import com.veldeza.marketplace.amazon.enums.AzmReportProcessingStatusEnum;
import com.veldeza.marketplace.amazon.exceptions.ChannelNotAuthorizedException;
import com.veldeza.marketplace.amazon.exceptions.FeedResultNotReadyException;
import com.veldeza.marketplace.amazon.mws.MWSProvider;
import com.veldeza.marketplace.amazon.sp_api.SpApiProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.json.JSONObject;

/**
 * Amazon driver. Calls go through an IApiProvider: SP-API, or MWS for credentials whose extra_info
 * api_type is MWS. MWS developer keys come from the system properties amazon.mws.access_key and
 * amazon.mws.secret_key, the MWS service URL from amazon.mws.service_url when set.
 */
public class AmazonDriver extends MarketplaceDriver implements IOAuth2Provider {

	/**
	 * Longest time a call keeps retrying a throttled MWS request, and the pause between tries.
	 */
	private static final long MAX_THROTTLING_WAIT = 15 * 60 * 1000L;
	/**
	 * Pause before each retry of a throttled call. A caller whose wait counter starts at 0 gets 30
	 * retries (0, 30 s, … 870 s) before manageRequestError throws, so 15 minutes of waiting in
	 * all.
	 */
	private static final long THROTTLING_WAIT = 30 * 1000L;
	/**
	 * getLowestPrices slices the product list into pieces of this size, e.g. 45 products become
	 * requests for items 0-19, 20-39 and 40-44.
	 */
	private static final int OFFERS_BATCH_SIZE = 20;
	/**
	 * Columns read from the feed processing report; setListingsActions uses the row to match each
	 * issue to the listing that was sent as that message id.
	 */
	private static final List<AmzFeedResultColumnEnum> FEED_RESULT_COLUMNS = Arrays.asList(AmzFeedResultColumnEnum.ROW,
			AmzFeedResultColumnEnum.CODE, AmzFeedResultColumnEnum.ERROR_CODE, AmzFeedResultColumnEnum.ERROR_TYPE, AmzFeedResultColumnEnum.ERROR_MSG);

	/**
	 * Read once when the driver is built; empty when the property is unset.
	 */
	final String apiKey = System.getProperty("amazon.mws.access_key", "");
	final String apiKeySecret = System.getProperty("amazon.mws.secret_key", "");

	/**
	 * Stays null until getApiProvider first runs, then is kept for the life of the driver, so a
	 * change of api_type in the credential needs a new driver.
	 */
	private IApiProvider apiProvider;

	public AmazonDriver(CredentialBundle credentialBundle) {
		super(credentialBundle);
	}

	// ---------------------------------------------------------------------------------------
	// Static driver properties
	// ---------------------------------------------------------------------------------------

	public static Boolean isLowestPriceSupported() {
		return true;
	}

	public static Boolean isInventoryDownloadSupported() {
		return true;
	}

	/**
	 * Returns the fields that buildOrderBundle fills from Amazon data, for Order_head or Order_row
	 * by simple class name. Any other name gives an empty list, and a null name throws
	 * NullPointerException.
	 */
	public static List<String> getUneditableProperties(String className) {
		List<String> ret = new ArrayList<>();
		if (className.equals(Order_head.class.getSimpleName())) {
			ret.add("code");
			ret.add("status");
			ret.add("date_order");
			ret.add("date_payment");
			ret.add("price");
			ret.add("currency");
			ret.add("shipping_price");
			ret.add("buyer_name");
			ret.add("buyer_email");
			ret.add("buyer_name_dd");
			ret.add("buyer_address1_dd");
			ret.add("buyer_address2_dd");
			ret.add("buyer_zip_dd");
			ret.add("buyer_city_dd");
			ret.add("buyer_province_dd");
			ret.add("buyer_country_dd");
			ret.add("buyer_phone_dd");
			ret.add("shipping_code");
			ret.add("payment_code");
		} else if (className.equals(Order_row.class.getSimpleName())) {
			ret.add("transaction_id");
			ret.add("title");
			ret.add("sku");
			ret.add("product_id");
			ret.add("quantity");
			ret.add("price");
			ret.add("price_total");
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------
	// Provider and helpers used by the managers
	// ---------------------------------------------------------------------------------------

	/**
	 * Built on first use, so a driver made only to run the OAuth steps needs no API settings.
	 */
	IApiProvider getApiProvider() {
		if (apiProvider == null) {
			// SP-API is the default when extra_info is missing, unreadable or has no api type.
			String apiType = AmzApiTypeEnum.SP_API.toString();
			try {
				// A null or malformed extra_info makes the JSONObject constructor throw, and the
				// catch below keeps the default.
				JSONObject extraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
				apiType = MpUtils.getStringIfSet(extraInfo, Credential.ExtraInfoField.API_TYPE.getKey(), apiType);
			} catch (Exception e) {
				// no extra_info: SP-API
			}
			// Compared ignoring case, so "mws" also selects MWS; every other value, known or not,
			// gives SP-API.
			if (AmzApiTypeEnum.MWS.toString().equalsIgnoreCase(apiType)) {
				apiProvider = new MWSProvider(this);
			} else {
				// The SP-API provider gets the logger current at this moment; later changes reach
				// it through setDriverLogger.
				apiProvider = new SpApiProvider(credentialBundle, getDriverLogger());
			}
		}
		return apiProvider;
	}

	@Override
	public void setDriverLogger(DriverLogger driverLogger) {
		super.setDriverLogger(driverLogger);
		// Only an already built provider needs the new logger; one built later is given the
		// current logger in getApiProvider.
		if (apiProvider != null) {
			apiProvider.setDriverLogger(driverLogger);
		}
	}

	/**
	 * MWS endpoint of a channel (marketplace id), unless amazon.mws.service_url overrides it.
	 */
	public String getChannelServiceUrl(String channelCode) {
		// A non-blank property takes precedence for every channel, so one URL then serves all
		// marketplaces.
		String url = System.getProperty("amazon.mws.service_url");
		if (StringUtils.isNotBlank(url)) {
			return url;
		}
		// An unknown channel code gives null here and ends in a system error rather than a call to
		// a wrong endpoint.
		AmazonChannelEnum channel = AmazonChannelEnum.fromChannelCode(channelCode);
		if (channel == null) {
			throw buildMarketplaceException(RESULTS.MP_SYS_ERROR, "getChannelServiceUrl", "Unknown Amazon channel " + channelCode);
		}
		return channel.getServiceUrl();
	}

	/**
	 * Decides whether a failed MWS call is retried: on throttling it waits and returns the time
	 * waited so far; otherwise, with a null checker (no retry wanted) or once the wait exceeds the
	 * limit, it throws.
	 */
	public long manageRequestError(Exception ex, String function, Long timeoutChecker) {
		// Callers keep a Long counter starting at 0, call this from their catch block, store the
		// returned value and retry the request.
		boolean throttled = false;
		if (ex instanceof MwsException) {
			MwsException mwse = (MwsException) ex;
			// Throttling is an HTTP 503 or one of Amazon's two throttling error codes; any other
			// failure, including non-MWS exceptions, is never retried.
			throttled = mwse.getStatusCode() == 503 || "RequestThrottled".equals(mwse.getErrorCode())
					|| "QuotaExceeded".equals(mwse.getErrorCode());
		}
		// Example: a counter of 870000 gives 900000, which is not above the limit, so it waits and
		// returns 900000; the next call gives 930000 and throws.
		if (!throttled || timeoutChecker == null || timeoutChecker + THROTTLING_WAIT > MAX_THROTTLING_WAIT) {
			MarketplaceException me = buildMarketplaceException(RESULTS.MP_SYS_ERROR, function, ex.getMessage(), ex);
			// Recorded before throwing so the driver keeps the reason even if a caller catches the
			// exception.
			setFailureException(me);
			throw me;
		}
		warning(function, "request throttled, waiting " + THROTTLING_WAIT / 1000 + " sec.");
		try {
			Thread.sleep(THROTTLING_WAIT);
		} catch (InterruptedException ie) {
			// Restores the interrupt flag that catching InterruptedException clears, so code
			// higher up can still see it.
			Thread.currentThread().interrupt();
			throw buildMarketplaceException(RESULTS.MP_SYS_ERROR, function, "interrupted", ie);
		}
		return timeoutChecker + THROTTLING_WAIT;
	}

	private Channel getChannel() {
		return credentialBundle.getChannel();
	}

	// ---------------------------------------------------------------------------------------
	// Reports (launcher commands)
	// ---------------------------------------------------------------------------------------

	public String getReportRequest(AmzReportTypeEnum reportType, Date fromDate, Date toDate) throws Exception {
		return getApiProvider().getReportRequestId(reportType, fromDate, toDate);
	}

	public List<String> getReportListByType(AmzReportTypeEnum reportType, Date fromDate, Date toDate) throws Exception {
		return getApiProvider().getReportList(reportType, fromDate, toDate);
	}

	/**
	 * Waits, at most minutesTimeout minutes, for the requested report and saves it to fileName.
	 * False when the report has no data, failed or was not ready in time.
	 */
	public Boolean getReport(String reportRequestId, String fileName, int minutesTimeout) throws Exception {
		// A timeout of 0 still allows one status check; the report is then returned only if it is
		// already done.
		long deadline = System.currentTimeMillis() + minutesTimeout * 60 * 1000L;
		while (true) {
			AzmReportProcessingStatusEnum status = getApiProvider().getReportRequestStatus(reportRequestId, true);
			if (status == AzmReportProcessingStatusEnum.DONE) {
				break;
			}
			// These statuses are final, so polling stops; a DONE_NO_DATA report is also treated as
			// nothing to save.
			if (status == AzmReportProcessingStatusEnum.DONE_NO_DATA || status == AzmReportProcessingStatusEnum.CANCELLED
					|| status == AzmReportProcessingStatusEnum.FATAL) {
				warning("getReport", "report request " + reportRequestId + " ended with status " + status);
				return false;
			}
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				warning("getReport", "report request " + reportRequestId + " not ready after " + minutesTimeout + " minutes");
				return false;
			}
			// Sleeps 30 s or the time left, whichever is less; with 10 s left it sleeps 10 s, and
			// the status is checked once more before the deadline test returns false.
			Thread.sleep(Math.min(remaining, 30 * 1000L));
		}
		// The report id exists only after processing ends, so it is asked for after the loop.
		String reportId = getApiProvider().getReportId(reportRequestId);
		return getApiProvider().saveReportToFile(reportRequestId, reportId, fileName);
	}

	// ---------------------------------------------------------------------------------------
	// Credential and OAuth
	// ---------------------------------------------------------------------------------------

	/**
	 * Checks the API settings and tokens and, for SP-API, that the seller sells on the channel.
	 * False (with the failure exception set) when the seller has no participation in it.
	 */
	@Override
	public Boolean checkCredential() {
		try {
			// Order matters: settings are checked before tokens, and the channel check, for SP-API
			// only, runs last.
			IApiProvider provider = getApiProvider();
			provider.checkAPISettings(this);
			provider.checkCredential(this);
			if (provider instanceof SpApiProvider) {
				((SpApiProvider) provider).checkChannelAuthorization();
			}
			return true;
		} catch (ChannelNotAuthorizedException cnae) {
			setFailureException(cnae);
			return false;
		} catch (MarketplaceException me) {
			setFailureException(me);
			throw me;
		} catch (Exception ex) {
			// Any other failure is recorded and rethrown as a system error, so callers only see
			// MarketplaceException.
			setFailureException(ex);
			throw buildMarketplaceException(RESULTS.MP_SYS_ERROR, "checkCredential", ex.getMessage(), ex);
		}
	}

	@Override
	public String buildRedirectUrl(OAuthParameters oauth) throws OAuthException {
		return getApiProvider().buildRedirectUrl(oauth);
	}

	/**
	 * Seller central consent page, carrying the state to check on the way back.
	 */
	@Override
	public OAuthAuthrizationCode clientAuthorization(OAuthParameters oauth) throws OAuthException {
		AuthorizationRequest request = new AuthorizationRequest();
		// The state sent to the consent page is the OAuth session uuid, so the callback can be
		// matched to this request.
		request.setState(oauth.getUuid());
		return new OAuthAuthrizationCode(getApiProvider().buildAuthorizationEndpoint(request));
	}

	@Override
	public OAuthAccessToken clientAuthentication(OAuthParameters oauth) throws OAuthException {
		AccessTokenRequest request = new AccessTokenRequest();
		// Exchanges the authorization code returned by the consent page for tokens.
		request.setGrantType(SpApiLWAGrantTypeEnum.authorization_code);
		request.setCode(oauth.getCode());
		return getApiProvider().clientAuthentication(request);
	}

	@Override
	public OAuthAccessToken refreshAuthentication(OAuthParameters oauth) throws OAuthException {
		return getApiProvider().refreshAuthentication(new AccessTokenRequest());
	}

	@Override
	public boolean isTokenExpired(OAuthParameters oauth) throws OAuthException {
		return getApiProvider().isTokenExpired(oauth);
	}

	/**
	 * Appstore workflow: back to Amazon's callback with its state, ours and the redirect URL.
	 */
	@Override
	public String buildConfirmationUrl(OAuthParameters oauth) throws OAuthException {
		try {
			String enc = StandardCharsets.UTF_8.name();
			return oauth.getUri() + (oauth.getUri().contains("?") ? "&" : "?")
					+ "amazon_state=" + URLEncoder.encode(oauth.getAmzState(), enc)
					+ "&state=" + URLEncoder.encode(oauth.getUuid(), enc)
					+ "&redirect_uri=" + URLEncoder.encode(getApiProvider().buildRedirectUrl(oauth), enc);
		} catch (Exception e) {
			throw new OAuthException("buildConfirmationUrl", "AmazonDriver", e.getLocalizedMessage(), e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Orders
	// ---------------------------------------------------------------------------------------

	/**
	 * Orders updated in the last 3 days; Amazon wants the end at least 2 minutes in the past.
	 */
	@Override
	public OrdersBundle getOrders(SystemBundle systemBundle) throws Exception {
		// Called at 12:00 this reads from three days before 11:55 up to 11:55.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -5);
		Date to = cal.getTime();
		cal.add(Calendar.DATE, -3);
		return getOrders(systemBundle, cal.getTime(), to);
	}

	@Override
	public OrdersBundle getOrders(SystemBundle systemBundle, Date fromDate, Date toDate) throws Exception {
		OrdersBundle ret = new OrdersBundle();
		ret.setOrderBundles(new ArrayList<>());
		// True only when the bundle is non-null and its flag is TRUE; a null bundle or a null flag
		// gives false.
		Boolean useCreated = systemBundle != null && Boolean.TRUE.equals(systemBundle.getOrderDownloadByDateCreated());
		ApiOrdersResponse response = getApiProvider().getOrders(fromDate, toDate, useCreated);
		// Pages are read until a response carries a blank next token; each order in a page costs
		// one more call in buildOrderBundle to fetch its items.
		while (true) {
			for (ApiOrder<?> order : response.getOrders()) {
				ret.getOrderBundles().add(buildOrderBundle(order));
			}
			if (StringUtils.isBlank(response.getNextToken())) {
				return ret;
			}
			response = getApiProvider().getOrdersNext(response.getNextToken());
		}
	}

	@Override
	public OrdersBundle getOrder(String orderId) throws Exception {
		OrdersBundle ret = new OrdersBundle();
		ret.setOrderBundles(new ArrayList<>());
		for (ApiOrder<?> order : getApiProvider().getOrder(orderId).getOrders()) {
			ret.getOrderBundles().add(buildOrderBundle(order));
		}
		// An id that returns no orders is reported through exception() as an application error.
		if (ret.getOrderBundles().isEmpty()) {
			exception(RESULTS.MP_APP_ERROR, "getOrder", "Order " + orderId + " not found");
		}
		return ret;
	}

	/**
	 * Nothing to do on Amazon: orders arrive accepted.
	 */
	@Override
	public OrdersBundle setOrdersAcceptance(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}

	/**
	 * Nothing to do on Amazon: buyers pay Amazon.
	 */
	@Override
	public OrdersBundle setOrdersPayment(SystemBundle systemBundle, OrdersBundle ordersBundle) throws Exception {
		return ordersBundle;
	}

	/**
	 * A missing amount counts as zero.
	 */
	private static double amount(BigDecimal value) {
		return value != null ? value.doubleValue() : 0.0d;
	}

	private OrderBundle buildOrderBundle(ApiOrder<?> order) throws Exception {
		OrderBundle orderBundle = OrderBundle.buildNewOrderBundle();
		Order_head oh = orderBundle.getOrder_head();
		// A missing order id gives an empty code, which is also the key used below to fetch the
		// items.
		String code = order.getAmazonOrderId().orElse("");
		oh.setCode(code);
		oh.setMarketplace_code("Amazon");
		oh.setChannel_code(order.getMarketplaceId());
		oh.setMerchant_id(credentialBundle.getCredential().getMerchant_id());
		oh.setDate_order(order.getPurchaseDate());
		ApiOrderStatusEnum status = order.getOrderStatus();
		// A null status becomes "standby" and never gets a payment date.
		oh.setStatus(status != null ? status.getOhStatus() : "standby");
		// A payment date is set only for statuses past pending that do not map to "cancelled"; a
		// shipped order, for example, gets its purchase date as payment date.
		if (status != null && status != ApiOrderStatusEnum.PENDING && status != ApiOrderStatusEnum.PENDING_AVAILABILITY
				&& !"cancelled".equals(status.getOhStatus())) {
			oh.setDate_payment(order.getPurchaseDate());
		}
		oh.setDate_last_ship(order.getLatestShipDate());
		oh.setDate_last_delivery(order.getLatestDeliveryDate());
		// Without an order total, currency and price keep what buildNewOrderBundle set; a blank
		// amount gives 0.
		if (Boolean.TRUE.equals(order.getHasOrderTotal())) {
			oh.setCurrency(order.getTotal_currencyCode());
			oh.setPrice(StringUtils.isNotBlank(order.getTotal_amount()) ? Double.parseDouble(order.getTotal_amount()) : 0.0d);
		}
		oh.setBuyer_email(StringUtils.defaultString(order.getBuyerEmail()));
		oh.setPayment_code(order.getPaymentMethod().orElse(""));
		oh.setShipping_code(order.getShipServiceLevel().orElse(""));
		// Only the fulfillment channel "AFN" counts as shipped by the marketplace.
		oh.setShipped_by_marketplace("AFN".equals(order.getFulfillmentChannel().orElse("")) ? 1 : 0);
		oh.setIs_prime(Boolean.TRUE.equals(order.getIsPrime()) ? 1 : 0);
		oh.setIs_b2b(Boolean.TRUE.equals(order.getIsBusinessOrder()) ? 1 : 0);
		// Set only when a purchase order number is present; otherwise reference_1 is left as
		// built.
		order.getPurchaseOrderNumber().ifPresent(oh::setReference_1);
		if (Boolean.TRUE.equals(order.getHasShippingAddress())) {
			String address2 = (order.getAddr_addressLine2().orElse("") + " " + order.getAddr_addressLine3().orElse("")).trim();
			oh.setBuyer_name_dd(order.getAddr_name().orElse(""));
			oh.setBuyer_address1_dd(order.getAddr_addressLine1().orElse(""));
			oh.setBuyer_address2_dd(address2);
			oh.setBuyer_zip_dd(order.getAddr_postalCode().orElse(""));
			oh.setBuyer_city_dd(order.getAddr_city().orElse(""));
			oh.setBuyer_province_dd(order.getAddr_stateOrRegion().orElse(""));
			oh.setBuyer_country_dd(order.getAddr_countryCode().orElse(""));
			oh.setBuyer_phone_dd(order.getAddr_phone().orElse(""));
			// Amazon gives no billing address: the buyer is the recipient
			oh.setBuyer_address1(oh.getBuyer_address1_dd());
			oh.setBuyer_address2(oh.getBuyer_address2_dd());
			oh.setBuyer_zip(oh.getBuyer_zip_dd());
			oh.setBuyer_city(oh.getBuyer_city_dd());
			oh.setBuyer_province(oh.getBuyer_province_dd());
			oh.setBuyer_country(oh.getBuyer_country_dd());
			oh.setBuyer_phone(oh.getBuyer_phone_dd());
		}
		// Without a buyer name the recipient name is used, or an empty string when there is no
		// shipping address.
		oh.setBuyer_name(order.getBuyerName().orElse(StringUtils.defaultString(oh.getBuyer_name_dd())));

		double shippingPrice = 0.0d;
		double discount = 0.0d;
		for (ApiOrderItem<?> item : getApiProvider().getOrderItems(code).getOrderItems()) {
			Order_row row = new Order_row();
			int quantity = item.getQuantityOrdered();
			// MWS items give no amount: it is read from the MWS order item they wrap
			double total = !Boolean.TRUE.equals(item.getItemPrice()) ? 0.0d
					: item.getObject() instanceof OrderItem ? Double.parseDouble(((OrderItem) item.getObject()).getItemPrice().getAmount())
					: amount(item.getItemPrice_Amount());
			row.setTransaction_id(item.getOrderItemId().orElse(""));
			row.setSku(item.getSellerSKU().orElse(""));
			row.setProduct_id(item.getASIN().orElse(""));
			row.setTitle(item.getTitle().orElse(""));
			row.setQuantity(quantity);
			row.setPrice_total(total);
			// The unit price is the line total divided by the quantity, e.g. 30.00 for 3 gives
			// 10.00; a quantity of 0 keeps the total and avoids a division by zero.
			row.setPrice(quantity > 0 ? total / quantity : total);
			if (Boolean.TRUE.equals(item.getShippingPrice())) {
				// Shipping is stored per row and also summed into the order head.
				row.setShipping_price(item.getShippingPrice_Amount());
				shippingPrice += item.getShippingPrice_Amount();
			}
			// Promotion and shipping discounts are added together into one order discount.
			if (Boolean.TRUE.equals(item.getPromotionDiscount())) {
				discount += item.getPromotionDiscount_Amount();
			}
			if (Boolean.TRUE.equals(item.getShippingDiscount())) {
				discount += item.getShippingDiscount_Amount();
			}
			orderBundle.getOrder_rows().add(row);
		}
		oh.setShipping_price(shippingPrice);
		// discounts are stored as a negative markup
		oh.setPrice_discount_markup(-discount);
		return orderBundle;
	}

	// ---------------------------------------------------------------------------------------
	// Listings
	// ---------------------------------------------------------------------------------------

	@Override
	public ListingsBundle getExtendedListings(SystemBundle systemBundle) throws Exception {
		// The extended download differs only in asking the report reader for descriptions too.
		return downloadListings(systemBundle, true);
	}

	@Override
	public ListingsBundle getListings(SystemBundle systemBundle, List<Channel> channels) throws Exception {
		return downloadListings(systemBundle, false);
	}

	/**
	 * Also serves as the "not ready yet" answer of the asynchronous calls.
	 */
	private static ListingsBundle emptyListingsBundle() {
		ListingsBundle ret = new ListingsBundle();
		ret.setListingBundles(new ArrayList<>());
		ret.setIs_for_channel_only(true);
		return ret;
	}

	/**
	 * Asynchronous download of the all-listings report: the first call requests it and keeps the
	 * request id in the session data, the next ones return nothing until it is done, then the
	 * listings read from it are returned and the session data is cleared.
	 */
	private ListingsBundle downloadListings(SystemBundle systemBundle, boolean getDescription) throws Exception {
		ListingsBundle ret = emptyListingsBundle();
		// No session data means no request is pending, so this call only starts the all-listings
		// report; the report needs no date range.
		if (StringUtils.isBlank(systemBundle.getAsyncSessionData())) {
			String reportRequestId = getApiProvider().getReportRequestId(AmzReportTypeEnum.ALL_LISTINGS_REPORT, null, null);
			// Stored as {"reportRequestId": id} and read back on the next call.
			systemBundle.setAsyncSessionData(new JSONObject().put("reportRequestId", reportRequestId).toString());
			return ret;
		}
		String reportRequestId = systemBundle.getAsyncSessionDataAsJSONObject().optString("reportRequestId");
		AzmReportProcessingStatusEnum status = getApiProvider().getReportRequestStatus(reportRequestId, true);
		// A null status is treated like a report still being processed.
		if (status == null || status == AzmReportProcessingStatusEnum.IN_QUEUE || status == AzmReportProcessingStatusEnum.IN_PROGRESS) {
			return ret;
		}
		// Cleared before the report is read, so a failure while reading makes the next call start
		// a new request.
		systemBundle.setAsyncSessionData("");
		// DONE_NO_DATA ends quietly with no listings; every other final status is reported as a
		// system error.
		if (status != AzmReportProcessingStatusEnum.DONE) {
			if (status != AzmReportProcessingStatusEnum.DONE_NO_DATA) {
				exception(RESULTS.MP_SYS_ERROR, "downloadListings", "Listings report " + reportRequestId + " ended with status " + status);
			}
			return ret;
		}
		String reportId = getApiProvider().getReportId(reportRequestId);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Optional<String> contentType = getApiProvider().saveReportToBuffer(reportRequestId, reportId, bos);
		// The charset comes from the report's content type; a type without a charset, or one that
		// cannot be parsed, gives an empty Optional.
		Optional<String> charset = contentType.map(ct -> {
			try {
				return ContentType.parse(ct).getCharset().name();
			} catch (Exception e) {
				return null;
			}
		});
		AmazonChannelEnum amzChannel = AmazonChannelEnum.fromChannelCode(getChannel().getChannel_code());
		// An unknown channel code passes an empty site to the reader.
		AmazonReportReader reader = new AmazonReportReader(getChannel(), amzChannel != null ? amzChannel.getSite() : "");
		ret.setListingBundles(reader.readGetExtendedListingsReport(new ByteArrayInputStream(bos.toByteArray()), getDescription, charset));
		return ret;
	}

	/**
	 * Asynchronous upload through a JSON listings feed: the first call sends one message per
	 * listing and keeps the feed id in the session data, the next ones return nothing until the
	 * processing report is ready, then every listing gets its outcome.
	 */
	@Override
	public ListingsBundle setListingsActions(SystemBundle systemBundle, ListingsBundle listingsBundle) throws Exception {
		// Simulation mode never contacts Amazon.
		if (simulationMode) {
			return setListingsActions_simulation(systemBundle, listingsBundle);
		}
		ListingsBundle ret = emptyListingsBundle();
		if (StringUtils.isBlank(systemBundle.getAsyncSessionData())) {
			SpApiListingsFeed feed = new SpApiListingsFeed();
			feed.setHeader(new SpApiListingHeader(credentialBundle.getCredential().getMerchant_id()));
			feed.setMessages(new ArrayList<>());
			// The id grows for every listing, sent or not, so it equals the listing's 1-based
			// position; the second phase counts the same way to match feed rows.
			int messageId = 0;
			for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
				messageId++;
				// A listing that elaborateListing rejects gets no message but still uses up its
				// id.
				if (!elaborateListing(listingBundle)) {
					continue;
				}
				feed.getMessages().add(buildListingMessage(messageId, listingBundle));
			}
			// When nothing is sent, the listings come back at once and no session data is stored,
			// so there is no second phase.
			if (feed.getMessages().isEmpty()) {
				ret.setListingBundles(listingsBundle.getListingBundles());
				return ret;
			}
			// Jackson turns the feed object into the JSON body of the listings feed.
			String content = new ObjectMapper().writeValueAsString(feed);
			String feedId = getApiProvider().submitFeed(content, AmzFeedTypeEnum.CREATE_UPDATE_LISTINGS_FEED);
			systemBundle.setAsyncSessionData(new JSONObject().put("feedId", feedId).toString());
			return ret;
		}
		// From here on, the listings must be the same and in the same order as on the first call,
		// since rows are matched by position.
		String feedId = systemBundle.getAsyncSessionDataAsJSONObject().optString("feedId");
		ApiFeedResult result;
		try {
			result = getApiProvider().getFeedResults(feedId, FEED_RESULT_COLUMNS);
		} catch (FeedResultNotReadyException fnre) {
			return ret;
		}
		systemBundle.setAsyncSessionData("");
		Map<String, List<ApiFeedIssue>> issuesByRow = new HashMap<>();
		if (result != null && result.getIssues() != null) {
			for (ApiFeedIssue issue : result.getIssues()) {
				// Issues are grouped by row; an issue with no row goes under "", which matches no
				// message id.
				issuesByRow.computeIfAbsent(StringUtils.defaultString(issue.getItemRow()), k -> new ArrayList<>()).add(issue);
			}
		}
		int messageId = 0;
		for (ListingBundle listingBundle : listingsBundle.getListingBundles()) {
			messageId++;
			Listing listing = listingBundle.getListing();
			if ("done".equals(listing.getStatus())) {
				// already refused before sending
				ret.getListingBundles().add(listingBundle);
				continue;
			}
			// E.g. the third listing looks up row "3"; a row with no issues counts as success.
			List<ApiFeedIssue> issues = issuesByRow.getOrDefault(Integer.toString(messageId), new ArrayList<>());
			// An error always takes precedence over a warning, and within each kind only the first
			// issue is kept.
			ApiFeedIssue error = issues.stream().filter(i -> "ERROR".equalsIgnoreCase(i.getErrorType())).findFirst().orElse(null);
			ApiFeedIssue warning = issues.stream().filter(i -> "WARNING".equalsIgnoreCase(i.getErrorType())).findFirst().orElse(null);
			listing.setStatus("done");
			if (error != null) {
				listing.setMessage_class("error");
				listing.setMessage_code(StringUtils.defaultString(error.getErrorCode()));
				listing.setMessage_content(StringUtils.defaultString(error.getErrorMsg()));
			} else {
				if (warning != null) {
					listing.setMessage_class("warning");
					listing.setMessage_code(StringUtils.defaultString(warning.getErrorCode()));
					listing.setMessage_content(StringUtils.defaultString(warning.getErrorMsg()));
				} else {
					listing.setMessage_class("none");
					listing.setMessage_code("");
					listing.setMessage_content("");
				}
				// On success or warning the SKU becomes the listing id, except that a delete
				// clears it; on error the listing id is left as it was.
				listing.setListing_id("delete".equals(listing.getAction()) ? "" : listing.getSku());
			}
			ret.getListingBundles().add(listingBundle);
		}
		return ret;
	}

	/**
	 * insert: full offer (condition, product id, price, quantity, shipping group); update: price
	 * and quantity patch; close: quantity 0; delete: removal.
	 */
	private SpApiListingMessage buildListingMessage(int messageId, ListingBundle listingBundle) throws Exception {
		Listing listing = listingBundle.getListing();
		// Listings without their own channel use the credential's channel for currency and channel
		// code.
		Channel channel = listingBundle.getChannel() != null ? listingBundle.getChannel() : getChannel();
		// Null when the listing has no shipping setting; the offer is then built without a
		// shipping rule.
		String shippingRule = listingBundle.getShippingSetting() != null ? listingBundle.getShippingSetting().getMarketplace_rule() : null;
		SpApiListingMessage message = new SpApiListingMessage();
		message.setMessageId(messageId);
		message.setSku(listing.getSku());
		// A null action becomes "" and falls through to the default price and quantity patch.
		switch (StringUtils.defaultString(listing.getAction())) {
		case "delete":
			message.setOperationType(SpApiListingOperationTypeEnum.DELETE);
			break;
		case "close": {
			message.setOperationType(SpApiListingOperationTypeEnum.PATCH);
			message.setProductType("PRODUCT");
			List<SpApiListingPatch<?>> patches = new ArrayList<>();
			// Closing keeps the listing's fulfillment channel code and only sets its available
			// quantity to 0.
			patches.add(SpApiListingMessage.buildItemPatch(SpApiListingFulfillmentAvailability.build(0L,
					SpApiListingFulfillmentAvailability.build(listingBundle).getFulfillmentChannelCode(), null), SpApiListingFulfillmentAvailability.path));
			message.setPatches(patches);
			break;
		}
		case "insert": {
			message.setOperationType(SpApiListingOperationTypeEnum.UPDATE);
			message.setProductType("PRODUCT");
			// Only the offer is sent, with no catalogue data.
			message.setRequirements(SpApiListingRequirementEnum.LISTING_OFFER_ONLY);
			SpApiListingAttributes attributes = new SpApiListingAttributes();
			attributes.setConditionType(Arrays.asList(SpApiListingConditionType.build(listing, listingBundle.getProduct())));
			attributes.setExternallyAssignedProductIdentifier(Arrays.asList(SpApiProductId.build(listingBundle.getProduct())));
			attributes.setPurchasableOffer(SpApiListingPurchasableOffer.buildOffers(listing, shippingRule, channel.getCurrency(),
					channel.getChannel_code(), false, false));
			attributes.setFulfillmentAvailability(Arrays.asList(SpApiListingFulfillmentAvailability.build(listingBundle)));
			// The shipping group is set only when a rule is present.
			if (StringUtils.isNotBlank(shippingRule)) {
				attributes.setMerchantShippingGroup(Arrays.asList(SpApiListingMerchantShippingGroup.build(shippingRule)));
			}
			message.setAttributes(attributes);
			break;
		}
		// Every action other than delete, close and insert, including "update" and a blank action,
		// patches price and availability.
		default: {
			message.setOperationType(SpApiListingOperationTypeEnum.PATCH);
			message.setProductType("PRODUCT");
			List<SpApiListingPatch<?>> patches = new ArrayList<>();
			patches.add(SpApiListingMessage.buildItemPatch(SpApiListingPurchasableOffer.buildOffers(listing, shippingRule, channel.getCurrency(),
					channel.getChannel_code(), false, false), SpApiListingPurchasableOffer.path));
			patches.add(SpApiListingMessage.buildItemPatch(SpApiListingFulfillmentAvailability.build(listingBundle), SpApiListingFulfillmentAvailability.path));
			message.setPatches(patches);
		}
		}
		return message;
	}

	// ---------------------------------------------------------------------------------------
	// Lowest prices
	// ---------------------------------------------------------------------------------------

	@Override
	public List<LowestPriceByCodeResult> getLowestPriceByCode(List<LowestPriceByCodeRequest> products, SystemBundle systemBundle) {
		return getLowestPrices(products, false);
	}

	@Override
	public List<LowestPriceByCodeResult> getLowestPriceB2BByCode(List<LowestPriceByCodeRequest> products, SystemBundle systemBundle) {
		return getLowestPrices(products, true);
	}

	/**
	 * Lowest two offers (price plus shipping) of each SKU, asked 20 SKUs at a time.
	 */
	private List<LowestPriceByCodeResult> getLowestPrices(List<LowestPriceByCodeRequest> products, boolean isB2b) {
		List<LowestPriceByCodeResult> ret = new ArrayList<>();
		// Each loop handles one batch of at most OFFERS_BATCH_SIZE SKUs.
		for (int from = 0; from < products.size(); from += OFFERS_BATCH_SIZE) {
			List<LowestPriceByCodeRequest> batch = products.subList(from, Math.min(products.size(), from + OFFERS_BATCH_SIZE));
			List<String> skus = new ArrayList<>();
			batch.forEach(p -> skus.add(p.sku()));
			Map<String, ApiLowestOfferListingsResult> bySku = new HashMap<>();
			for (ApiLowestOfferListingsResult r : getApiProvider().getLowestOfferSKU(skus, isB2b)) {
				// Results without an identifier cannot be matched to a SKU and are dropped; a SKU
				// with no matching result gets an error below.
				if (r.getProductIdentifier() != null) {
					bySku.put(r.getProductIdentifier(), r);
				}
			}
			for (LowestPriceByCodeRequest product : batch) {
				LowestPriceByCodeResult result = new LowestPriceByCodeResult(product);
				ApiLowestOfferListingsResult r = bySku.get(product.sku());
				if (r == null) {
					result.setError("No offers returned for " + product.sku());
				} else {
					result.setRequestId(r.getRequestId());
					// Errors from Amazon are copied as they come, and the offers are still read.
					result.setError(r.getError());
					List<double[]> prices = new ArrayList<>();
					List<Boolean> mine = new ArrayList<>();
					for (ApiOfferDetail<?> offer : r.getItems()) {
						// Offers without a price are ignored; a missing shipping amount counts as
						// 0.
						if (Boolean.TRUE.equals(offer.isSetPrice())) {
							double shipping = Boolean.TRUE.equals(offer.isSetShipping()) ? offer.getShippingAmount() : 0.0d;
							// Stores the total and the shipping, e.g. 10.00 plus 4.90 shipping
							// gives [14.90, 4.90].
							prices.add(new double[] { offer.getListingPrice() + shipping, shipping });
							mine.add(Boolean.TRUE.equals(offer.isMyOffer()));
						}
					}
					List<Integer> order = new ArrayList<>();
					for (int i = 0; i < prices.size(); i++) {
						order.add(i);
					}
					// Indices are sorted instead of the offers, so each price stays paired with
					// its own-offer flag; the sort is stable, so ties keep the order Amazon
					// returned.
					order.sort((a, b) -> Double.compare(prices.get(a)[0], prices.get(b)[0]));
					if (order.size() > 0) {
						result.setPrice1(prices.get(order.get(0))[0]);
						result.setPrice_shipping1(prices.get(order.get(0))[1]);
						// Only the cheapest offer records whether it is the seller's own.
						result.setPrice1IsMyOffer(mine.get(order.get(0)));
					}
					if (order.size() > 1) {
						result.setPrice2(prices.get(order.get(1))[0]);
						result.setPrice_shipping2(prices.get(order.get(1))[1]);
					}
				}
				ret.add(result);
			}
		}
		return ret;
	}
}

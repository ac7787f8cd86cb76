/*
 * Puts the IApiProvider operations on top of five manager objects (feed, report, finance, order
 * and product). All five are built from the one AmazonDriver given to the constructor. Most
 * methods turn the caller's enum into its getMwsValue string and forward the call to the matching
 * manager. They then copy the library response models into the Api* result types, passing the MWS*
 * classes that the conversion should use. Order listing returns one page at a time and hands the
 * next token back to the caller, while order items are fetched to the last page in a single call.
 * The three authorization and token-exchange methods throw OAuthException instead of contacting
 * any service.
 */
package com.veldeza.marketplace.amazon.mws;

import com.amazon.mws.finances._2015_05_01.model.ListFinancialEventsResponse;
import com.amazonaws.mws.MarketplaceWebServiceException;
import com.amazonservices.mws.orders._2013_09_01.model.GetOrderResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsByNextTokenResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrderItemsResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersByNextTokenResponse;
import com.amazonservices.mws.orders._2013_09_01.model.ListOrdersResponse;
import com.amazonservices.mws.orders._2013_09_01.model.OrderItem;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForASINResult;
import com.amazonservices.mws.products.model.GetLowestOfferListingsForSKUResult;
import com.amazonservices.mws.products.model.GetMatchingProductForIdResult;
import com.amazonservices.mws.products.model.GetProductCategoriesForASINResult;
import com.veldeza.amazon_api.enums.AmzReportTypeEnum;
import com.veldeza.amazon_api.sp_api.AccessTokenRequest;
import com.veldeza.amazon_api.sp_api.AuthorizationRequest;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.common.oauth.exceptions.OAuthException;
import com.veldeza.marketplace.amazon.AmazonDriver;
import com.veldeza.marketplace.amazon.ApiCatalogItemsResult;
import com.veldeza.marketplace.amazon.ApiCategoriesResponse;
import com.veldeza.marketplace.amazon.ApiFeedIssue;
import com.veldeza.marketplace.amazon.ApiFeedResult;
import com.veldeza.marketplace.amazon.ApiFinancialEventsResponse;
import com.veldeza.marketplace.amazon.ApiInventorySupplyResult;
import com.veldeza.marketplace.amazon.ApiListingItemResult;
import com.veldeza.marketplace.amazon.ApiLowestOfferListingsResult;
import com.veldeza.marketplace.amazon.ApiOrderItemsResponse;
import com.veldeza.marketplace.amazon.ApiOrdersResponse;
import com.veldeza.marketplace.amazon.FeedManager;
import com.veldeza.marketplace.amazon.FinanceManager;
import com.veldeza.marketplace.amazon.IApiProvider;
import com.veldeza.marketplace.amazon.OrderManager;
import com.veldeza.marketplace.amazon.ProductManager;
import com.veldeza.marketplace.amazon.ReportManager;
import com.veldeza.marketplace.amazon.enums.AmzFeedResultColumnEnum;
import com.veldeza.marketplace.amazon.enums.AmzFeedTypeEnum;
import com.veldeza.marketplace.amazon.enums.AzmReportProcessingStatusEnum;
import com.veldeza.marketplace.amazon.exceptions.FeedResultNotReadyException;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MWSProvider implements IApiProvider {

	/**
	 * Created once per provider and reused for every call; checkCredential is the only method that
	 * builds its own manager.
	 */
	private FeedManager feedManager;
	private ReportManager reportManager;
	private FinanceManager financeManager;
	private OrderManager orderManager;
	private ProductManager productManager;

	public MWSProvider(AmazonDriver driver) {
		this.feedManager = new FeedManager(driver);
		this.reportManager = new ReportManager(driver);
		this.financeManager = new FinanceManager(driver);
		this.orderManager = new OrderManager(driver);
		this.productManager = new ProductManager(driver);
	}

	@Override
	public String buildAuthorizationEndpoint(AuthorizationRequest request) throws OAuthException {
		throw new OAuthException("buildAuthorizationEndpoint", "MWSProvider", "not implemented");
	}

	@Override
	public OAuthAccessToken clientAuthentication(AccessTokenRequest params) throws OAuthException {
		throw new OAuthException("clientAuthentication", "MWSProvider", "not implemented");
	}

	@Override
	public OAuthAccessToken refreshAuthentication(AccessTokenRequest params) throws OAuthException {
		throw new OAuthException("refreshAuthentication", "MWSProvider", "not implemented");
	}

	@Override
	public String submitFeed(String content, AmzFeedTypeEnum type) throws Exception {
		return this.feedManager.submit(content, type.getMwsValue());
	}

	/**
	 * Same as the two-argument overload, but passes retryOnThrolling through to the feed manager
	 * unchanged.
	 */
	@Override
	public String submitFeed(String content, AmzFeedTypeEnum type, Boolean retryOnThrolling) throws Exception {
		return this.feedManager.submit(content, type.getMwsValue(), retryOnThrolling);
	}

	@Override
	public String submitFeed(File contentAsFile, AmzFeedTypeEnum type) throws Exception {
		return this.feedManager.submit(contentAsFile, type.getMwsValue());
	}

	/**
	 * Returns null when the raw result has fewer than three lines. Otherwise it returns the full
	 * text plus one ApiFeedIssue per tab-separated row, each parsed with the caller's column list.
	 */
	@Override
	public ApiFeedResult getFeedResults(String feedSubmissionId, List<AmzFeedResultColumnEnum> columns) throws Exception {
		ApiFeedResult res = null;
		try {
			String resultsBuffer = this.feedManager.getSubmissionResults(feedSubmissionId);
			String[] resultRows = resultsBuffer.split("\n");
			if (resultRows.length >= 3) {
				res = new ApiFeedResult();
				res.setFullResponse(resultsBuffer);

				res.setIssues(new ArrayList<>());

				// issue rows start after the report header lines
				for (int i = 5; i < resultRows.length; i++) {
					String[] resultFields = resultRows[i].split("\t");
					// A row whose first field is empty ends the issue list, and any rows after it
					// are ignored.
					if (resultFields != null && resultFields[0] != null && !resultFields[0].isEmpty()) {
						res.getIssues().add(new ApiFeedIssue(resultFields, columns));
					} else {
						break;
					}
				}
			}
		} catch (Exception ex) {
			MarketplaceWebServiceException mwse = null;
			if (ex instanceof MarketplaceWebServiceException) {
				mwse = ((MarketplaceWebServiceException) ex);
			} else if (ex.getCause() instanceof MarketplaceWebServiceException) {
				mwse = ((MarketplaceWebServiceException) ex.getCause());
			}
			if (mwse != null && mwse.getErrorCode().equals("FeedProcessingResultNotReady")) {
				throw new FeedResultNotReadyException("FEED_NOT_READY", "MWS", "Feed ID:" + feedSubmissionId + " not yet ready");
			} else {
				throw ex;
			}
		}
		return res;
	}

	@Override
	public String getReportRequestId(AmzReportTypeEnum reportType, Date fromDate, Date toDate) throws Exception {
		return this.reportManager.getRequestId(reportType.getMwsValue(), fromDate, toDate);
	}

	@Override
	public List<String> getReportList(AmzReportTypeEnum reportType, Date fromDate, Date toDate) throws Exception {
		return this.reportManager.getReportList(reportType.getMwsValue(), fromDate, toDate);
	}

	/**
	 * The manager returns a raw status string, and fromMWSValue maps it onto the shared
	 * processing-status enum.
	 */
	@Override
	public AzmReportProcessingStatusEnum getReportRequestStatus(String reportRequestId, Boolean retryOnThrolling) throws Exception {
		String status = this.reportManager.getReportRequestStatus(reportRequestId, retryOnThrolling);
		return AzmReportProcessingStatusEnum.fromMWSValue(status);
	}

	@Override
	public String getReportId(String reportRequestId) throws Exception {
		return this.reportManager.getReportId(reportRequestId);
	}

	@Override
	public Boolean saveReportToFile(String reportRequestId, String reportId, String fileName) throws Exception {
		return this.reportManager.saveReportToFile(reportRequestId, reportId, fileName);
	}

	@Override
	public Optional<String> saveReportToBuffer(String reportRequestId, String reportId, OutputStream os) throws Exception {
		return this.reportManager.saveReportToBuffer(reportRequestId, reportId, os);
	}

	/**
	 * Converts only the first page of financial events. The page's next token is copied so the
	 * caller can tell whether more events exist.
	 */
	@Override
	public ApiFinancialEventsResponse getOrderInfo(String code) throws Exception {
		ListFinancialEventsResponse response = this.financeManager.getOrderInfo(code);

		ApiFinancialEventsResponse res = new ApiFinancialEventsResponse();
		res.setNextToken(response.getListFinancialEventsResult().getNextToken());
		res.setFinancialEvents(Arrays.asList(response.getListFinancialEventsResult().getFinancialEvents()), MWSFinancialEvents.class);

		return res;
	}

	/**
	 * Builds a separate OrderManager with its second argument false and lists orders for a
	 * zero-length window. The window starts and ends 20 minutes before now, that is now minus
	 * 1,200,000 ms. Success means the call did not throw: any failure propagates as an exception,
	 * so this never returns false.
	 */
	@Override
	public Boolean checkCredential(AmazonDriver driver) throws Exception {
		OrderManager om = new OrderManager(driver, false);
		long twentyMinAgo = (new Date()).getTime() - (20 * 60 * 1000);
		Date fakeDate = new Date(twentyMinAgo);
		om.getList(fakeDate, fakeDate);
		return true;
	}

	/**
	 * A single-order lookup carries no next token, so only the orders are set, converted as
	 * MWSOrder.
	 */
	@Override
	public ApiOrdersResponse getOrder(String amazonOrderId) throws Exception {
		GetOrderResponse response = this.orderManager.get(amazonOrderId);

		ApiOrdersResponse res = new ApiOrdersResponse();
		res.setOrders(response.getGetOrderResult().getOrders(), MWSOrder.class);

		return res;
	}

	/**
	 * Returns one page only; the caller passes the returned next token to getOrdersNext to
	 * continue.
	 */
	@Override
	public ApiOrdersResponse getOrders(Date fromDate, Date toDate, Boolean useCreated) throws Exception {
		ListOrdersResponse response = this.orderManager.getList(fromDate, toDate, useCreated);

		ApiOrdersResponse res = new ApiOrdersResponse();
		res.setOrders(response.getListOrdersResult().getOrders(), MWSOrder.class);
		res.setNextToken(response.getListOrdersResult().getNextToken());

		return res;
	}

	/**
	 * Counterpart of getOrders for follow-up pages; it keeps returning next tokens until the
	 * service stops sending them.
	 */
	@Override
	public ApiOrdersResponse getOrdersNext(String nextToken) throws Exception {
		ListOrdersByNextTokenResponse nextResponse = this.orderManager.getListNext(nextToken);
		ApiOrdersResponse res = new ApiOrdersResponse();
		res.setOrders(nextResponse.getListOrdersByNextTokenResult().getOrders(), MWSOrder.class);
		res.setNextToken(nextResponse.getListOrdersByNextTokenResult().getNextToken());

		return res;
	}


	/**
	 * Follows next tokens until one is blank (null, empty or whitespace only), appending each page
	 * to the list from the first response. Example: a first page of 100 items with a token, then a
	 * page of 20 with no token, yields 120 items in one response.
	 */
	@Override
	public ApiOrderItemsResponse getOrderItems(String amazonOrderId) throws Exception {
		ListOrderItemsResponse response = this.orderManager.getItems(amazonOrderId);
		List<OrderItem> orderItems = response.getListOrderItemsResult().getOrderItems();

		String nextToken = response.getListOrderItemsResult().getNextToken();
		while (StringUtils.isNotBlank(nextToken)) {
			ListOrderItemsByNextTokenResponse nextResponse = this.orderManager.getItemsNext(nextToken);
			// Appends in place to the list returned by the first response, so that list must
			// accept additions.
			orderItems.addAll(nextResponse.getListOrderItemsByNextTokenResult().getOrderItems());
			nextToken = nextResponse.getListOrderItemsByNextTokenResult().getNextToken();
		}

		ApiOrderItemsResponse res = new ApiOrderItemsResponse();
		res.setOrderItems(orderItems, MWSOrderItems.class);

		return res;
	}

	/**
	 * Only the categories returned by getSelf are converted, as MWSCategory.
	 */
	@Override
	public ApiCategoriesResponse getCategories(String asin) throws Exception {
		GetProductCategoriesForASINResult getCategoriesResponse = this.productManager.getCategories(asin);
		ApiCategoriesResponse res = new ApiCategoriesResponse();
		res.setCategories(getCategoriesResponse.getSelf(), MWSCategory.class);
		return res;
	}

	/**
	 * Produces one result per entry returned by the product manager, in the same order, and always
	 * sets the id. Each result holds either the matched products or a JSON error object, never
	 * both.
	 */
	@Override
	public List<ApiCatalogItemsResult> getMatchingProductForId(List<String> asins) throws Exception {
		List<ApiCatalogItemsResult> res = new ArrayList<>();
		List<GetMatchingProductForIdResult> getMatchingProductForIdResponse = this.productManager.getMatchingProductForId(asins);
		for (GetMatchingProductForIdResult getMatchingProductForIdResult : getMatchingProductForIdResponse) {
			ApiCatalogItemsResult result = new ApiCatalogItemsResult();
			res.add(result);
			result.setId(getMatchingProductForIdResult.getId());
			if (!getMatchingProductForIdResult.isSetError()) {
				result.setCatalogItems(getMatchingProductForIdResult.getProducts().getProduct(), MWSCatalogItem.class);
			} else {
				// The error is rebuilt as JSON so that Code and Message can be renamed to code and
				// message; any other keys keep their original names.
				JSONObject errors = new JSONObject(getMatchingProductForIdResult.getError().toJSON());
				// rename error keys to lower case, iterating over a copy of the keys
				new ArrayList<>(errors.keySet()).forEach(k -> {
					if ("Code".compareTo(k) == 0) {
						Object v = errors.get(k);
						errors.remove(k);
						errors.put("code", v);
					} else if ("Message".compareTo(k) == 0) {
						Object v = errors.get(k);
						errors.remove(k);
						errors.put("message", v);
					}
				});
				result.setError(errors);
			}
		}
		return res;
	}

	/**
	 * Produces one result per returned entry. When an entry has no product, only
	 * isSetProduct=false is recorded; otherwise the identifier comes from the marketplace ASIN.
	 */
	@Override
	public List<ApiLowestOfferListingsResult> getLowestOfferASIN(List<String> asins) throws Exception {
		List<ApiLowestOfferListingsResult> res = new ArrayList<>();
		List<GetLowestOfferListingsForASINResult> getLowestOfferListingsForASINResult = this.productManager.getLowestOfferASIN(asins);
		for (GetLowestOfferListingsForASINResult getLowestOfferListingsForASIN : getLowestOfferListingsForASINResult) {
			ApiLowestOfferListingsResult result = new ApiLowestOfferListingsResult();
			res.add(result);
			result.setIsSetProduct(getLowestOfferListingsForASIN.isSetProduct());
			if (result.isSetProduct()) {
				result.setProduct_isSetLowestOfferListings(getLowestOfferListingsForASIN.getProduct().isSetLowestOfferListings());
				result.setProductIdentifier(getLowestOfferListingsForASIN.getProduct().getIdentifiers().getMarketplaceASIN().getASIN());
				result.setItems(getLowestOfferListingsForASIN.getProduct().getLowestOfferListings().getLowestOfferListing(), MWSLowestOfferListing.class);
			}
		}

		return res;
	}

	/**
	 * B2B requests are rejected with UnsupportedOperationException before any call is made.
	 * Otherwise this mirrors getLowestOfferASIN, except the identifier is the seller SKU.
	 */
	@Override
	public List<ApiLowestOfferListingsResult> getLowestOfferSKU(List<String> skuss, boolean isB2b) {
		if (isB2b) {
			throw new UnsupportedOperationException();
		}
		List<ApiLowestOfferListingsResult> res = new ArrayList<>();
		List<GetLowestOfferListingsForSKUResult> getLowestOfferListingsResult = this.productManager.getLowestOfferSKU(skuss);
		for (GetLowestOfferListingsForSKUResult getLowestOfferListings : getLowestOfferListingsResult) {
			ApiLowestOfferListingsResult result = new ApiLowestOfferListingsResult();
			res.add(result);
			result.setIsSetProduct(getLowestOfferListings.isSetProduct());
			if (result.isSetProduct()) {
				result.setProduct_isSetLowestOfferListings(getLowestOfferListings.getProduct().isSetLowestOfferListings());
				result.setProductIdentifier(getLowestOfferListings.getProduct().getIdentifiers().getSKUIdentifier().getSellerSKU());
				result.setItems(getLowestOfferListings.getProduct().getLowestOfferListings().getLowestOfferListing(), MWSLowestOfferListing.class);
			}
		}

		return res;
	}

	@Override
	public ApiInventorySupplyResult getInventorySupplyList(Collection<String> skus) throws Exception {
		return null;
	}

	@Override
	public SettingAccessToken manageApiMigration(String merchantId, String mwsToken) throws Exception {
		return null;
	}

	@Override
	public boolean isTokenExpired(OAuthParameters params) throws OAuthException {
		return false;
	}

	@Override
	public String buildRedirectUrl(OAuthParameters params) throws OAuthException {
		return null;
	}

	@Override
	public Boolean checkAPISettings(AmazonDriver driver) throws Exception {
		return null;
	}

	@Override
	public ApiListingItemResult getListingItem(List<Channel> channels, String sku) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDriverLogger(DriverLogger driverLogger) {

	}
}

/*
 * Declares the operations the Amazon driver code relies on: reading and paging orders, submitting
 * feeds and reading their results, requesting and downloading reports, financial events, catalog,
 * pricing and inventory lookups, credential checks and OAuth token handling. Most methods declare
 * throws Exception. The OAuth methods declare only OAuthException, and getLowestOfferSKU,
 * getListingItem and setDriverLogger declare no checked exception.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.amazon_api.enums.AmzReportTypeEnum;
import com.veldeza.amazon_api.sp_api.AccessTokenRequest;
import com.veldeza.amazon_api.sp_api.AuthorizationRequest;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.common.oauth.exceptions.OAuthException;
import com.veldeza.marketplace.amazon.enums.AmzFeedResultColumnEnum;
import com.veldeza.marketplace.amazon.enums.AmzFeedTypeEnum;
import com.veldeza.marketplace.amazon.enums.AzmReportProcessingStatusEnum;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface IApiProvider {

	SettingAccessToken manageApiMigration(String refreshToken, String email) throws Exception;

	ApiOrdersResponse getOrder(String amazonOrderId) throws Exception;

	ApiOrdersResponse getOrders(Date fromDate, Date toDate, Boolean useCreated) throws Exception;

	ApiOrdersResponse getOrdersNext(String nextToken) throws Exception;

	ApiOrderItemsResponse getOrderItems(String amazonOrderId) throws Exception;

	/**
	 * The three submitFeed overloads take an enum feed type and have the same shapes as the
	 * string, retry-flag and file forms of FeedManager.submit.
	 */
	String submitFeed(String content, AmzFeedTypeEnum feedType) throws Exception;

	String submitFeed(String content, AmzFeedTypeEnum feedType, Boolean retryOnThrolling) throws Exception;

	String submitFeed(File contentAsFile, AmzFeedTypeEnum feedType) throws Exception;

	ApiFeedResult getFeedResults(String feedSubmissionId, List<AmzFeedResultColumnEnum> columns) throws Exception;

	/**
	 * Reports pass through two ids: getReportRequestStatus and getReportId take a request id, and
	 * saveReportToFile and saveReportToBuffer take a report id.
	 */
	String getReportRequestId(AmzReportTypeEnum reportType, Date startDate, Date endDate) throws Exception;

	List<String> getReportList(AmzReportTypeEnum reportType, Date startDate, Date endDate) throws Exception;

	AzmReportProcessingStatusEnum getReportRequestStatus(String reportRequestId, Boolean retryOnThrolling)
			throws Exception;

	String getReportId(String reportRequestId) throws Exception;

	Boolean saveReportToFile(String reportId, String fileName, String subFileName) throws Exception;

	/**
	 * Writes into a stream the caller supplies and returns an Optional, so callers must handle an
	 * empty result.
	 */
	Optional<String> saveReportToBuffer(String reportId, String reportType, OutputStream reportStream) throws Exception;

	ApiFinancialEventsResponse getOrderInfo(String orderId) throws Exception;

	ApiCategoriesResponse getCategories(String marketplaceId) throws Exception;

	List<ApiCatalogItemsResult> getMatchingProductForId(List<String> productIdsList) throws Exception;

	List<ApiLowestOfferListingsResult> getLowestOfferASIN(List<String> skusList) throws Exception;

	/**
	 * Unlike getLowestOfferASIN, this takes a style-code switch and declares no checked exception.
	 */
	List<ApiLowestOfferListingsResult> getLowestOfferSKU(List<String> skus, boolean skuIsStyleCode);

	ApiInventorySupplyResult getInventorySupplyList(Collection<String> skuCodes) throws Exception;

	Boolean checkCredential(AmazonDriver amazonDriver) throws Exception;

	Boolean checkAPISettings(AmazonDriver amazonDriver) throws Exception;

	String buildRedirectUrl(OAuthParameters params) throws OAuthException;

	String buildAuthorizationEndpoint(AuthorizationRequest request) throws OAuthException;

	OAuthAccessToken clientAuthentication(AccessTokenRequest request) throws OAuthException;

	OAuthAccessToken refreshAuthentication(AccessTokenRequest request) throws OAuthException;

	boolean isTokenExpired(OAuthParameters parameters) throws OAuthException;

	public ApiListingItemResult getListingItem(List<Channel> chlist, String asin);

	/**
	 * The only setter in the interface; it hands the provider the DriverLogger to use.
	 */
	void setDriverLogger(DriverLogger driverLogger);

}

package com.veldeza.marketplace.amazon.sp_api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.veldeza.amazon_api.enums.AmzReportTypeEnum;
import com.veldeza.amazon_api.enums.ApiOrderStatusEnum;
import com.veldeza.amazon_api.enums.NotificationTypeEnum;
import com.veldeza.amazon_api.sp_api.APIServer;
import com.veldeza.amazon_api.sp_api.AccessTokenRequest;
import com.veldeza.amazon_api.sp_api.AccessTokenResponse;
import com.veldeza.amazon_api.sp_api.AuthorizationRequest;
import com.veldeza.amazon_api.sp_api.CatalogItemsRequest;
import com.veldeza.amazon_api.sp_api.CreateDestinationRequest;
import com.veldeza.amazon_api.sp_api.CreateDestinationResponse;
import com.veldeza.amazon_api.sp_api.CreateFeedDocumentRequest;
import com.veldeza.amazon_api.sp_api.CreateFeedDocumentResponse;
import com.veldeza.amazon_api.sp_api.CreateFeedRequest;
import com.veldeza.amazon_api.sp_api.CreateReportRequest;
import com.veldeza.amazon_api.sp_api.CreateSubscriptionRequest;
import com.veldeza.amazon_api.sp_api.CreateSubscriptionResponse;
import com.veldeza.amazon_api.sp_api.DestinationResourceSpecification;
import com.veldeza.amazon_api.sp_api.GetInventorySummariesRequest;
import com.veldeza.amazon_api.sp_api.GetItemOffersBatchRequest;
import com.veldeza.amazon_api.sp_api.GetItemOffersRequest;
import com.veldeza.amazon_api.sp_api.GetItemOffersResponse;
import com.veldeza.amazon_api.sp_api.GetOffersResult;
import com.veldeza.amazon_api.sp_api.GetOrdersRequest;
import com.veldeza.amazon_api.sp_api.GetReportsRequest;
import com.veldeza.amazon_api.sp_api.ListFinancialEventsByOrderIdRequest;
import com.veldeza.amazon_api.sp_api.ListingsItemSubmissionRequest;
import com.veldeza.amazon_api.sp_api.ListingsItemSubmissionResponse;
import com.veldeza.amazon_api.sp_api.RequestParameters;
import com.veldeza.amazon_api.sp_api.SQSMessage;
import com.veldeza.amazon_api.sp_api.STSCredentialsResponse;
import com.veldeza.amazon_api.sp_api.SpApiCatalogItem;
import com.veldeza.amazon_api.sp_api.SpApiFeed;
import com.veldeza.amazon_api.sp_api.SpApiFeedDocument;
import com.veldeza.amazon_api.sp_api.SpApiFeedProcessingReport;
import com.veldeza.amazon_api.sp_api.SpApiFeedProcessingReportIssue;
import com.veldeza.amazon_api.sp_api.SpApiFinancialEvents;
import com.veldeza.amazon_api.sp_api.SpApiListingItem;
import com.veldeza.amazon_api.sp_api.SpApiNotification;
import com.veldeza.amazon_api.sp_api.SpApiOrder;
import com.veldeza.amazon_api.sp_api.SpApiOrderItem;
import com.veldeza.amazon_api.sp_api.SpApiOrdersResult;
import com.veldeza.amazon_api.sp_api.SpApiReport;
import com.veldeza.amazon_api.sp_api.SpApiReportDocument;
import com.veldeza.amazon_api.sp_api.SpApiResponse;
import com.veldeza.amazon_api.sp_api.enums.AWSQueueEnum;
import com.veldeza.amazon_api.sp_api.enums.AmazonChannelEnum;
import com.veldeza.amazon_api.sp_api.enums.AmzApiTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.RequestServiceNameEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiCompressionAlgorithmEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiCustomerTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiIdentifiersTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiIncludeDataEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiItemConditionEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiLWAGrantTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiMethodEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiProcessingStatusEnum;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.common.oauth.exceptions.OAuthException;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.amazon.AmazonDriver;
import com.veldeza.marketplace.amazon.ApiCatalogItemsResult;
import com.veldeza.marketplace.amazon.ApiCategoriesResponse;
import com.veldeza.marketplace.amazon.ApiFeedIssue;
import com.veldeza.marketplace.amazon.ApiFeedResult;
import com.veldeza.marketplace.amazon.ApiFinancialEventsResponse;
import com.veldeza.marketplace.amazon.ApiInventorySupplyResult;
import com.veldeza.marketplace.amazon.ApiListingItemResult;
import com.veldeza.marketplace.amazon.ApiListingSubmissionResult;
import com.veldeza.marketplace.amazon.ApiLowestOfferListingsResult;
import com.veldeza.marketplace.amazon.ApiNotification;
import com.veldeza.marketplace.amazon.ApiOrderItemsResponse;
import com.veldeza.marketplace.amazon.ApiOrdersResponse;
import com.veldeza.marketplace.amazon.IApiProvider;
import com.veldeza.marketplace.amazon.enums.AmzFeedResultColumnEnum;
import com.veldeza.marketplace.amazon.enums.AmzFeedTypeEnum;
import com.veldeza.marketplace.amazon.enums.AzmReportProcessingStatusEnum;
import com.veldeza.marketplace.amazon.exceptions.ChannelNotAuthorizedException;
import com.veldeza.marketplace.amazon.exceptions.FeedResultNotReadyException;
import com.veldeza.marketplace.amazon.exceptions.RetryCreateFeedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

/**
 * Each instance is bound to one credential bundle and keeps mutable per-credential state across
 * calls: the token held in settingAccessToken and the cache of finished reports.
 */
public class SpApiProvider implements IApiProvider {

	private static final Logger logger = LoggerFactory.getLogger(SpApiProvider.class);

	/**
	 * Created once in the constructor from the channel and the LWA client secret; besides the API
	 * calls it also holds the token cache that checkCredential seeds.
	 */
	private APIServer apiServer;
	/**
	 * Parsed from the credential's extra info in the constructor, replaced by manageApiMigration
	 * and updated in place by refreshAuthentication; buildRequestParameters reads it on every
	 * call, so later requests pick up a newer token.
	 */
	private SettingAccessToken settingAccessToken;
	private CredentialBundle credentialBundle;
	/**
	 * Looked up from the channel code of the credential bundle; it supplies the marketplace id,
	 * service URL, AWS region and developer id for the requests.
	 */
	private AmazonChannelEnum amzChannel;

	/**
	 * Set as the application id on each authorization request built by buildAuthorizationEndpoint.
	 */
	private final String spApiApplicationId = "YOUR_SP_API_APPLICATION_ID";

	/**
	 * Set as the redirect URI on authorization requests and returned unchanged by
	 * buildRedirectUrl.
	 */
	private final String redirectUrl = "https://app.marketplace-suite.example/company_ws/marketplace/amazon/settoken";

	/**
	 * Keyed by report request id and filled only when getReportRequestStatus sees a DONE report;
	 * this class only ever adds entries, so it lasts and grows for the life of the provider.
	 */
	HashMap<String, SpApiReport> doneReportsCache = new HashMap<>();
	/**
	 * Empty when no logger is given; inside this class it is used only by getLowestOfferSKU to log
	 * per-SKU errors.
	 */
	private Optional<DriverLogger> driverLogger;

	/**
	 * The marketplace-level token check runs first and throws before any field but driverLogger
	 * and amzChannel is set, so a blank LWA secret leaves no usable provider.
	 */
	public SpApiProvider(CredentialBundle credentialBundle, Optional<DriverLogger> driverLogger) {
		this.driverLogger = driverLogger;

		amzChannel = AmazonChannelEnum.getMap().get(credentialBundle.getChannel().getChannel_code());

		// Client access token
		SettingAccessToken mpSettingAccessToken = credentialBundle.getMarketplaceSetting().getAccessToken();
		// The marketplace setting's access token value serves as the LWA client secret that
		// APIServer is built with.
		String client_secret = "";
		if (mpSettingAccessToken == null || StringUtils.isBlank(mpSettingAccessToken.getAccessToken())) {
			throw new RuntimeException("LWA access token cannot be blank");
		} else {
			client_secret = mpSettingAccessToken.getAccessToken();
		}
		
		apiServer = new APIServer(amzChannel, client_secret);
		this.credentialBundle = credentialBundle;
		
		// Any failure while reading the credential's extra info is swallowed; if the token was
		// parsed before the failure (for example when only the throttling value is bad) it is
		// kept.
		try {
			JSONObject credentialExtraInfo = new JSONObject(credentialBundle.getCredential().getExtra_info());
			
			ObjectMapper om = new ObjectMapper();
			settingAccessToken = om.readValue(MpUtils.getObjIfSet(credentialExtraInfo, Credential.ExtraInfoField.ACCESS_TOKEN.getKey()).toString(), SettingAccessToken.class);
			
			// The stored throttling limit is in seconds and is converted to milliseconds, e.g. 30
			// becomes 30000; zero or a negative value leaves the APIServer default in place.
			Long throttlingTO = MpUtils.getLongIfSet(credentialExtraInfo, Credential.ExtraInfoField.THROTTLING_SEC.getKey());		
			if(throttlingTO>0) {
				this.apiServer.setMaxThrottlingWaitingTime(throttlingTO*1000L);
			}
		} catch (Exception ex) {
			// Guarantees settingAccessToken is never null after construction, so later getters on
			// it do not need null checks.
			if (settingAccessToken == null) {
				settingAccessToken = new SettingAccessToken();
			}
		}

	}

	@Override
	public void setDriverLogger(DriverLogger driverLogger) {
		this.driverLogger = Optional.ofNullable(driverLogger);
	}

	@Override
	public String submitFeed(File contentAsFile, AmzFeedTypeEnum type) throws Exception {

		// Reads the whole file into memory as UTF-8 before delegating, matching the UTF-8 charset
		// declared for the upload.
		String content = Files.asCharSource(contentAsFile, Charsets.UTF_8).read();

		return submitFeed(content, type);
	}

	@Override
	public String submitFeed(String content, AmzFeedTypeEnum type) throws Exception {
		// Throttling retries are on by default for this overload.
		return submitFeed(content, type, Boolean.TRUE);
	}

	@Override
	public String submitFeed(String content, AmzFeedTypeEnum type, Boolean retryOnThrolling) throws Exception {
		// The same request parameters are reused for document creation and feed creation, so the
		// retry flag set here applies to both steps.
		RequestParameters request = buildRequestParameters();
		request.setRetryOnThrolling(retryOnThrolling);

		CreateFeedDocumentRequest feedDocumentReq = new CreateFeedDocumentRequest();
		// The declared charset is UTF-8, e.g. a type content type X becomes "X; charset=UTF-8";
		// the same string must be used for document creation and for the PUT, so it is built once
		// and passed to both.
		String contentType = String.format("%s; charset=%s", type.getContentType(), StandardCharsets.UTF_8);
		feedDocumentReq.setContentType(contentType);
		// Document creation returns the pre-signed upload URL and the document id that the feed
		// will reference.
		CreateFeedDocumentResponse feedDocumentRes = apiServer.createFeedDocument(request, feedDocumentReq);

		// The upload must finish before createFeed, since the feed points at the document's
		// content.
		uploadFeedData(content, contentType, feedDocumentRes.getUrl());

		String feedId = createFeed(request, feedDocumentRes.getFeedDocumentId(), type);

		return feedId;
	}

	/**
	 * Throws ChannelNotAuthorizedException when the channel's code is not among the marketplace
	 * ids the seller participates in.
	 */
	public void checkChannelAuthorization() {
		ObjectNode marketplacePartecipations = getMarketplaceParticipations();
		// withArrayProperty adds an empty array when the payload is missing, so an empty response
		// yields no ids and the check below throws.
		ArrayNode payload = marketplacePartecipations.withArrayProperty("payload");
		Set<String> setMarketplaceAvailableForUser = new HashSet<>();
		for (int i = 0; i < payload.size(); i++) {
			ObjectNode item = (ObjectNode)payload.get(i);
			// A participation without a marketplace id contributes an empty string, which cannot
			// match a channel code.
			setMarketplaceAvailableForUser.add(item.withObjectProperty("marketplace").path("id").asText(""));
		}
		
		Channel channel = credentialBundle.getChannel();
		if (!setMarketplaceAvailableForUser.contains(channel.getChannel_code())) {
			String errorMessage = "Unable to publish offers to channel %s (%s) cause the seller has no marketplace partecipations in it.".formatted(channel.getName(), channel.getChannel_code());
			throw new ChannelNotAuthorizedException("CHANNEL_NOT_AUTHORIZED", "SP_API", errorMessage);
		}
	}
	
	/**
	 * Lets a caller create a feed for a document that is already uploaded, for example with the
	 * document id carried by a RetryCreateFeedException.
	 */
	public String createFeed(String feedDocumentId, AmzFeedTypeEnum type, Boolean retryOnThrolling) {
		RequestParameters request = buildRequestParameters();
		request.setRetryOnThrolling(retryOnThrolling);
		return createFeed(request, feedDocumentId, type);
	}
	
	/**
	 * The feed targets only this provider's channel, whatever channels the caller works with.
	 */
	private String createFeed(RequestParameters request, String feedDocumentId, AmzFeedTypeEnum type) {
		CreateFeedRequest feedReq = new CreateFeedRequest();
		feedReq.setFeedType(type.getSpApiValue());
		feedReq.setMarketplaceIds(Arrays.asList(amzChannel.getChannelCode()));
		feedReq.setInputFeedDocumentId(feedDocumentId);
		String feedId;
		try {
			feedId = apiServer.createFeed(request, feedReq);
			return feedId;
		}catch(ThrottlingException tex) {

			// Only an explicit FALSE turns throttling into RetryCreateFeedException, which keeps
			// the document id so the feed can be created later without uploading again; a null or
			// TRUE flag rethrows the ThrottlingException unchanged.
			if(Boolean.FALSE.equals(request.getRetryOnThrolling())) {
				throw new RetryCreateFeedException("THROTTLING_CREATE_FEED", "SP_API", "Feed document ID: %s, Feed Type: %s  throttling".formatted(feedDocumentId,type.getSpApiValue()), feedDocumentId);
			}else {
				throw tex;
			}

		}catch(Exception ex) {
			throw ex;
		}
	}

	@Override
	public ApiFeedResult getFeedResults(String feedSubmissionId,
			List<AmzFeedResultColumnEnum> columns) throws Exception {
		ApiFeedResult res = new ApiFeedResult();
		RequestParameters request = buildRequestParameters();

		request.setSValue(feedSubmissionId);
		SpApiFeed feed = apiServer.getFeed(request);

		SpApiProcessingStatusEnum status = feed.getProcessingStatus();
		String genericError = "";
		// IN_QUEUE and IN_PROGRESS throw FeedResultNotReadyException so the caller polls again;
		// CANCELLED returns a single issue without downloading; FATAL keeps a generic error but
		// still reads the result document; any other status, DONE included, goes straight to the
		// download.
		switch (status) {
		case IN_PROGRESS:
		case IN_QUEUE:
			throw new FeedResultNotReadyException("FEED_NOT_READY", "SP_API", "Feed ID:" + feedSubmissionId + ", Feed Type:" + feed.getFeedType() + " not yet ready");
		case CANCELLED:
			res.setIssues(Arrays.asList(new ApiFeedIssue(null, "", null, "SP_API_FEED_CANCELLED", "Error",
					"Feed elaboration has been cancelled by Amazon. Retry sending feed (Feed ID:" + feedSubmissionId + ", Feed Type:" + feed.getFeedType())));
			return res;
		case FATAL:
			genericError = "Fatal error occurred on feed elaboration. Retry send data.";
			break;
		default:
			break;
		}

		// The request object is reused; its value now switches from the feed id to the result
		// document id.
		request.setSValue(feed.getResultFeedDocumentId());
		SpApiFeedDocument feedDocument = apiServer.getFeedDocument(request);

		AtomicReference<String> contentType = new AtomicReference<>();
		String resultsBuffer = downloadFeedDocument(feedDocument.getUrl(), feedDocument.getCompressionAlgorithm(), contentType);
		// The raw downloaded text is kept whole, whatever is parsed out of it below.
		res.setFullResponse(resultsBuffer);

		res.setIssues(new ArrayList<ApiFeedIssue>());

		// The feed type match ignores case.
		if (AmzFeedTypeEnum.CREATE_UPDATE_LISTINGS_FEED.getSpApiValue().compareToIgnoreCase(feed.getFeedType()) == 0) {
			SpApiFeedProcessingReport report = new ObjectMapper().readValue(resultsBuffer, SpApiFeedProcessingReport.class);
			if (CollectionUtils.isNotEmpty(report.getIssues())) {
				for (SpApiFeedProcessingReportIssue issue : report.getIssues()) {
					res.getIssues().add(new ApiFeedIssue(issue));
				}
			}
		} else {
			// The text result is read as tab-separated rows, and parsing starts at the sixth row
			// (index 5).
			String[] resultRows = resultsBuffer.split("\n");

			// With at least 3 rows the issue loop runs, but for 3 to 5 rows it does nothing, e.g.
			// a 4-row buffer gives no issues and the FATAL message is not added either.
			if (resultRows.length >= 3) {
				for (int i = 5; i < resultRows.length; i++) {
					try {
						String[] resultFields = resultRows[i].split("\t");
						// Rows whose first field is empty, such as blank trailing lines, are
						// skipped.
						if (resultFields != null && resultFields[0] != null && !resultFields[0].isEmpty()) {
							res.getIssues().add(ApiFeedIssue.build(resultFields, columns));
						}
					} catch (Exception ex) {
						// N.B.: continue with other rows
						logger.error("Error reading row {}:  {}", i, resultRows[i], ex);
					}
				}
			}else {
				// Fewer than 3 rows plus a FATAL status replace the issue list with one
				// fatal-error issue; for other statuses the list stays empty.
				if(StringUtils.isNotBlank(genericError)) {
					res.setIssues(Arrays.asList(new ApiFeedIssue(null, "", null, "SP_API_FEED_FATAL_ERROR", "Error",
							genericError + " (Feed ID:" + feedSubmissionId + ", Feed Type:" + feed.getFeedType())));
				}
			}
		}

		return res;
	}

	@Override
	public String getReportRequestId(AmzReportTypeEnum reportType, Date fromDate, Date toDate) throws Exception {
		RequestParameters request = buildRequestParameters();

		// A missing start defaults to 30 days before now.
		if (fromDate == null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -30);
			fromDate = cal.getTime();
		}

		// A missing end defaults to one hour before now.
		if (toDate == null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR, -1);
			toDate = cal.getTime();
		}

		// A start later than the end is moved to the end, e.g. a start of tomorrow with a null end
		// gives a window that starts and ends one hour ago.
		fromDate = (fromDate.getTime() > toDate.getTime()) ? toDate : fromDate;
		CreateReportRequest createReportReq = new CreateReportRequest();
		createReportReq.setReportType(reportType.getSpApiValue());
		createReportReq.setDataStartTime(fromDate);
		createReportReq.setDataEndTime(toDate);
		createReportReq.setMarketplaceIds(Arrays.asList(amzChannel.getChannelCode()));
		String reportId = apiServer.createReport(request, createReportReq);

		return reportId;
	}

	@Override
	public List<String> getReportList(AmzReportTypeEnum reportType, Date fromDate, Date toDate) throws Exception {
		RequestParameters request = buildRequestParameters();

		GetReportsRequest payload = new GetReportsRequest();
		// Only one type is passed, so the joined string is just that type's value.
		payload.setReportTypes(String.join(",", Arrays.asList(reportType.getSpApiValue())));
		if (fromDate != null) {
			payload.setCreatedSince(fromDate);
		}
		if (toDate != null) {
			payload.setCreatedUntil(toDate);
		}
		payload.setMarketplaceIds(String.join(",", Arrays.asList(amzChannel.getChannelCode())));

		List<SpApiReport> reports = apiServer.getReports(request, payload);
		List<String> ret = new ArrayList<>();
		reports.forEach(r -> {
			Date availableDate =  r.getCreatedTime();
			// Each entry has the form "reportId;reportDocumentId;createdTime", with the time
			// formatted by MpUtils.datetime2mysql.
			ret.add(r.getReportId() + ";" + r.getReportDocumentId() + ";" + MpUtils.datetime2mysql(availableDate));
		});

		return ret;
	}

	@Override
	public AzmReportProcessingStatusEnum getReportRequestStatus(String reportRequestId, Boolean retryOnThrolling)
			throws Exception {
		RequestParameters request = buildRequestParameters();
		request.setSValue(reportRequestId);
		SpApiReport report = apiServer.getReport(request);

		SpApiProcessingStatusEnum status = report.getProcessingStatus();

		// Only finished reports are cached, so getReportId and saveReportDocument can later avoid
		// a second fetch and reuse the report type.
		if (SpApiProcessingStatusEnum.DONE.equals(status)) {
			doneReportsCache.put(reportRequestId, report);
		}

		return AzmReportProcessingStatusEnum.fromSpApiValue(status.getValue());
	}

	@Override
	public String getReportId(String reportRequestId) throws Exception {
		SpApiReport report = doneReportsCache.get(reportRequestId);

		if (report == null) {
			RequestParameters request = buildRequestParameters();
			request.setSValue(reportRequestId);
			report = apiServer.getReport(request);
		}

		return report.getReportDocumentId();
	}

	@Override
	public Boolean saveReportToFile(String reportRequestId, String reportId, String fileName) throws Exception {
		AtomicReference<String> contentType = new AtomicReference<>();
		// The reportId argument is passed on as the report document id, and the content type found
		// during the download is discarded.
		return saveReportDocument(() -> {
			try {
				return new FileOutputStream(fileName);
			} catch (FileNotFoundException fnfe) {
				throw new RuntimeException(fnfe);
			}
		}, reportId, reportRequestId, contentType);
	}

	@Override
	public Optional<String> saveReportToBuffer(String reportRequestId, String reportId, OutputStream os)
			throws Exception {
		AtomicReference<String> contentType = new AtomicReference<>();
		saveReportDocument(() -> os, reportId, reportRequestId, contentType);
		// An empty Optional is returned when the download response had no Content-Type with a
		// charset, since contentType then stays null.
		return Optional.ofNullable(contentType.get());
	}

	/**
	 * Resolves the document's download URL, downloads and decodes it, then writes it back out as
	 * bytes; it either returns TRUE or throws, so FALSE is never returned.
	 */
	private Boolean saveReportDocument(Supplier<OutputStream> supplier, String reportDocumentId, String reportRequestId,
			AtomicReference<String> contentType) throws Exception {
		Boolean ret = Boolean.FALSE;

		// The stream is obtained first so that it is closed even when the API call or the download
		// fails.
		try (OutputStream os = supplier.get()) {
			RequestParameters request = buildRequestParameters();
			request.setSValue(reportDocumentId);

			// The cached report type is attached only when getReportRequestStatus saw this request
			// DONE earlier.
			SpApiReport report = doneReportsCache.get(reportRequestId);
			if (report != null) {
				request.setReportType(report.getReportType());
			}

			SpApiReportDocument reportDocument = apiServer.getReportDocument(request);

			String resultsBuffer = downloadFeedDocument(reportDocument.getUrl(),
					reportDocument.getCompressionAlgorithm(), contentType);

			// Default charset
			String charset = "ISO-8859-15";
			// The output charset comes from the download's Content-Type; a missing header or one
			// without a charset makes the parse fail silently and leaves ISO-8859-15.
			try {
				ContentType ct = ContentType.parse(contentType.get());
				charset = ct.getCharset().displayName();
			} catch (Exception e) {
			}

			// The text was decoded with the same charset rule in _downloadFeedDocument, so
			// re-encoding it with that charset reproduces the source encoding.
			os.write(resultsBuffer.getBytes(charset));
			os.close();

			ret = Boolean.TRUE;
		}

		return ret;
	}

	@Override
	public ApiFinancialEventsResponse getOrderInfo(String code) throws Exception {
		RequestParameters request = buildRequestParameters();
		request.setSValue(code);

		ListFinancialEventsByOrderIdRequest payload = new ListFinancialEventsByOrderIdRequest();
		payload.setMaxResultsPerPage(100);

		ApiFinancialEventsResponse res = new ApiFinancialEventsResponse();

		List<SpApiFinancialEvents> evn = apiServer.listFinancialEventsByOrderId(request, payload);
		res.setFinancialEvents(evn, SpApiFinancialEventsWrp.class);

		return res;
	}

	/**
	 * Builds a new object on each call so that a token refreshed by refreshAuthentication is used
	 * by the next request; the constructor must have succeeded, since settingAccessToken,
	 * amzChannel and credentialBundle are read here.
	 */
	private RequestParameters buildRequestParameters() {
		RequestParameters request = new RequestParameters();
		request.setAccessToken(settingAccessToken.getAccessToken());
		request.setRefreshToken(settingAccessToken.getRefreshToken());
		request.setUrlServer(amzChannel.getSpServiceUrl());
		request.setServiceName(RequestServiceNameEnum.EXECUTE_API);
		request.setAwsRegion(amzChannel.getAwsRegion());
		request.setSellerId(credentialBundle.getCredential().getMerchant_id());

		return request;
	}

	@Override
	public ApiOrdersResponse getOrder(String amazonOrderId) throws Exception {
		RequestParameters request = buildRequestParameters();
		request.setSValue(amazonOrderId);

		SpApiOrder order = apiServer.getOrder(request);

		ApiOrdersResponse res = new ApiOrdersResponse();
		if (StringUtils.isNotBlank(order.getAmazonOrderId())
				&& amazonOrderId.compareTo(order.getAmazonOrderId()) == 0) {
			res.setOrders(Arrays.asList(order), SpApiOrderWrp.class);
		}

		return res;
	}

	@Override
	public ApiOrdersResponse getOrders(Date fromDate, Date toDate, Boolean useCreated) throws Exception	 {
		RequestParameters request = buildRequestParameters();

		GetOrdersRequest payload = new GetOrdersRequest();

		payload.setMarketplaceIds(String.join(",", Arrays.asList(amzChannel.getChannelCode())));
		// useCreated picks a creation-time window or a last-update window; it is unboxed, so it
		// must not be null.
		if (useCreated) {
			payload.setCreatedAfter(fromDate);
			payload.setCreatedBefore(toDate);
		} else {
			payload.setLastUpdatedAfter(fromDate);
			payload.setLastUpdatedBefore(toDate);
		}
		payload.setMaxResultsPerPage(100);
		// Only these six statuses are requested; orders in any other status are not returned.
		payload.setOrderStatuses(String.join(",", Arrays.asList(ApiOrderStatusEnum.UNSHIPPED.getValue(), ApiOrderStatusEnum.PARTIALLY_SHIPPED.getValue(),
				ApiOrderStatusEnum.SHIPPED.getValue(), ApiOrderStatusEnum.INVOICE_UNCONFIRMED.getValue(), ApiOrderStatusEnum.UNFULFILLABLE.getValue(),
				ApiOrderStatusEnum.CANCELED.getValue())));

		SpApiOrdersResult response = apiServer.getOrdersChunked(request, payload);
		ApiOrdersResponse res = new ApiOrdersResponse();
		res.setOrders(response.getOrders(), SpApiOrderWrp.class);
		res.setNextToken(response.getNextToken());

		return res;
	}

	@Override
	public ApiOrdersResponse getOrdersNext(String nextToken) throws Exception {

		RequestParameters request = buildRequestParameters();

		GetOrdersRequest payload = new GetOrdersRequest();

		payload.setMarketplaceIds(String.join(",", Arrays.asList(amzChannel.getChannelCode())));
		payload.setMaxResultsPerPage(100);
		payload.setNextToken(nextToken);

		SpApiOrdersResult response = apiServer.getOrdersChunked(request, payload);
		ApiOrdersResponse res = new ApiOrdersResponse();
		res.setOrders(response.getOrders(), SpApiOrderWrp.class);
		res.setNextToken(response.getNextToken());

		return res;
	}

	@Override
	public ApiOrderItemsResponse getOrderItems(String amazonOrderId) throws Exception {

		RequestParameters request = buildRequestParameters();
		request.setSValue(amazonOrderId);

		List<SpApiOrderItem> orderItems = apiServer.getOrderItems(request);

		ApiOrderItemsResponse res = new ApiOrderItemsResponse();
		res.setOrderItems(orderItems, SpApiOrderItemWrp.class);

		return res;
	}

	@Override
	public ApiCategoriesResponse getCategories(String asin) throws Exception {
		RequestParameters request = buildRequestParameters();

		CatalogItemsRequest payload = new CatalogItemsRequest();
		payload.setMarketplaceIds(amzChannel.getChannelCode());
		payload.setIdentifiers(asin);
		payload.setIdentifiersType(SpApiIdentifiersTypeEnum.ASIN);
		payload.setIncludedData(Arrays.asList(SpApiIncludeDataEnum.summaries, SpApiIncludeDataEnum.salesRanks));

		List<SpApiCatalogItem> orderItems = apiServer.searchCatalogItems(request, payload);

		ApiCategoriesResponse res = new ApiCategoriesResponse();
		res.setCategories(orderItems, SpApiCatalogCategoriesItemWrp.class);

		return res;
	}

	@Override
	public List<ApiCatalogItemsResult> getMatchingProductForId(List<String> asins) throws Exception {

		RequestParameters request = buildRequestParameters();

		// Inizializzo
		CatalogItemsRequest payload = new CatalogItemsRequest();
		payload.setIdentifiersType(SpApiIdentifiersTypeEnum.ASIN);
		payload.setIdentifiers(String.join(",", asins));
		payload.setMarketplaceIds(amzChannel.getChannelCode());
		payload.setIncludedData(Arrays.asList(SpApiIncludeDataEnum.attributes, SpApiIncludeDataEnum.images));

		// Imposto
		List<ApiCatalogItemsResult> res = new ArrayList<>();
		
		// On a failed search every requested ASIN gets the error
		try {
			// On success, results are keyed by the ASIN each returned item carries, so an ASIN
			// that was not found has no entry.
			List<SpApiCatalogItem> items = apiServer.searchCatalogItems(request, payload);			
			items.forEach(i->{
				ApiCatalogItemsResult r = new ApiCatalogItemsResult();
				res.add(r);
				r.setId(i.getAsin());
				r.setCatalogItems(Arrays.asList(i), SpApiCatalogItemWrp.class);
			});
			
		}catch(RestException re){

			// On a RestException every requested ASIN gets an entry; if the error text is not
			// JSON, the JSONObject constructor throws and no list is returned.
			asins.forEach(a->{
				ApiCatalogItemsResult r = new ApiCatalogItemsResult();
				res.add(r);
				r.setId(a);

				r.setError(new JSONObject(re.getOriginalMessage()));
			});
		}

		return res;
	}
	
	@Override
	public List<ApiLowestOfferListingsResult> getLowestOfferASIN(List<String> asins) throws Exception {
		RequestParameters request = buildRequestParameters();

		// Inizializzo
		GetItemOffersBatchRequest payload = new GetItemOffersBatchRequest();
		payload.setRequests(new ArrayList<>());
		asins.forEach(a->{
			GetItemOffersRequest r = new GetItemOffersRequest();
			r.setMarketplaceId(amzChannel.getChannelCode());
			
			// Each sub-request URI is the endpoint template with {Asin} replaced by the ASIN, plus
			// a leading slash.
			String uri = StringUtils.replace(SpApiMethodEnum.getItemOffers.getEndPoint(),"{Asin}",a);
			r.setUri("/" + uri);
			r.setMethod(HttpMethod.GET.toString());
			
			payload.getRequests().add(r);
		});
		
		List<GetOffersResult> getOffersResults = apiServer.getItemOffersBatch(request,payload);
		
		List<ApiLowestOfferListingsResult> res = new ArrayList<>();
		for (GetOffersResult getOffersResult : getOffersResults) {
			ApiLowestOfferListingsResult result = new ApiLowestOfferListingsResult();
			res.add(result);
			
			// A response without a summary is marked as having no product and carries no
			// identifier or offers.
			result.setIsSetProduct(getOffersResult.getSummary()!=null);
			if(result.isSetProduct()) {
				result.setProduct_isSetLowestOfferListings(getOffersResult.getSummary().getLowestPrices()!=null);
				result.setProductIdentifier(getOffersResult.getIdentifier().getAsin());
	
				result.setItems(getOffersResult.getOffers(), SpApiOfferDetailWrp.class);
			}
		}

		return res;
	}
	
	@Override
	public List<ApiLowestOfferListingsResult> getLowestOfferSKU(List<String> skuss, boolean isB2b) {
		RequestParameters request = buildRequestParameters();

		// Inizializzo
		GetItemOffersBatchRequest payload = new GetItemOffersBatchRequest();
		payload.setRequests(new ArrayList<>());
		skuss.forEach(s->{
			GetItemOffersRequest r = new GetItemOffersRequest();
			r.setMarketplaceId(amzChannel.getChannelCode());
			
			// SKUs are path segments, so form encoding is changed to path encoding: "AB 12/3"
			// becomes "AB+12%2F3" and then "AB%2012%2F3"; a literal plus in the SKU is already %2B
			// and is left alone.
			String encodedSku = s;
			try {
				encodedSku = URLEncoder.encode(encodedSku, "UTF-8");
				encodedSku = encodedSku.replaceAll("\\+", "%20");
                           
			}catch(Exception ex) {
				//Nothing to do. Keep encodedSku as it is 
			}
			
			String uri = StringUtils.replace(SpApiMethodEnum.getListingOffers.getEndPoint(),"{SellerSKU}", encodedSku);
			r.setUri("/" + uri);
			r.setMethod(HttpMethod.GET.toString());
			r.setItemCondition(SpApiItemConditionEnum.NEW);
			// Business customer type is set only for B2B lookups; otherwise it is left unset.
			if(isB2b) {
				r.setCustomerType(SpApiCustomerTypeEnum.BUSINESS);
			}
			
			payload.getRequests().add(r);
		});
		
		List<GetItemOffersResponse> getOffersResults = apiServer.getListingOffersBatch(request,payload);
		
		List<ApiLowestOfferListingsResult> res = new ArrayList<>();
		for (GetItemOffersResponse offerResponse : getOffersResults) {
			ApiLowestOfferListingsResult result = new ApiLowestOfferListingsResult();
			res.add(result);
			// Amazon's request id header is stored on every result so a failure can be traced.
			String requestId = (String)offerResponse.getHeaders().get("x-amzn-RequestId");
			result.setRequestId(requestId);
			
			String requestSku;
			// The SKU echoed in the response is decoded back to the caller's form for logging and
			// error results; UTF-8 support is guaranteed by the Java platform, so the
			// AssertionError cannot be reached.
			try {
				requestSku = URLDecoder.decode(offerResponse.getRequest().getSellerSKU(), "UTF-8");
			}catch (UnsupportedEncodingException uee) {
				throw new AssertionError("UTF-8 is unknown");
			}
			
			// Non-200 sub-responses become error results keyed by the decoded SKU.
			if(offerResponse.getStatus().getStatusCode() != 200) {
				try {				
					result.setProductIdentifier(URLDecoder.decode(offerResponse.getRequest().getSellerSKU(), "UTF-8"));
				}catch (UnsupportedEncodingException uee) {
					throw new AssertionError("UTF-8 is unknown");
				}
				// Error entries are joined one per line as "[code] message (details)", with the
				// details part left out when blank.
				if(offerResponse.getBody()!=null && CollectionUtils.isNotEmpty(offerResponse.getBody().getErrors())) {
					String errorMsg = offerResponse.getBody().getErrors().stream().map(error -> {
			            String e = "[" + error.getCode() + "] ";
			            e+= error.getMessage();
			            
			            if(StringUtils.isNotBlank(error.getDetails())) {
			            	e+= " (" + error.getDetails() + ")";
			            }
			            return e;
			            })
			            .collect(Collectors.joining("\n"));  
					result.setError(errorMsg);	
					driverLogger.ifPresent(dl->dl.info("error {} during listing offer batch for {} for sku {} with x-amzn-RequestId {}: {}", offerResponse.getStatus().getStatusCode(), isB2b?"b2b":"b2c", requestSku,
							offerResponse.getHeaders().get("x-amzn-RequestId"),
							errorMsg));
				}else {
					result.setError("Error " + offerResponse.getStatus().getStatusCode() + " - " + offerResponse.getStatus().getReasonPhrase() + " while downloading lowest price");
					driverLogger.ifPresent(dl->dl.info("error {}-{} during listing offer batch for {} for sku {} with x-amzn-RequestId: {}", offerResponse.getStatus().getStatusCode(), offerResponse.getStatus().getReasonPhrase(), isB2b?"b2b":"b2c", requestSku,
							offerResponse.getHeaders().get("x-amzn-RequestId")));
				}
			}else {
				// A 200 response still needs a body with a payload; the identifier then comes from
				// the payload's seller SKU, not from the request.
				if(offerResponse.getBody()!=null && offerResponse.getBody().getPayload()!=null) {
					result.setIsSetProduct(offerResponse.getBody().getPayload().getSummary()!=null);
					if(result.isSetProduct()) {
						result.setProduct_isSetLowestOfferListings(offerResponse.getBody().getPayload().getSummary().getLowestPrices()!=null);
						result.setProductIdentifier(offerResponse.getBody().getPayload().getIdentifier().getSellerSku());
			
						result.setItems(offerResponse.getBody().getPayload().getOffers(), SpApiOfferDetailWrp.class);
					}
				}else {
					// A 200 response without a payload gets a generic error keyed by the requested
					// SKU.
					result.setProductIdentifier(requestSku);	
					result.setError("Error downloading lowest price");
					driverLogger.ifPresent(dl->dl.info("error downloading lowest price for {} for sku {} with x-amzn-RequestId: {}", isB2b?"b2b":"b2c", requestSku,
							offerResponse.getHeaders().get("x-amzn-RequestId")));
				}
			}
		}

		return res;
	}
	
	
	@Override
	public Boolean checkCredential(AmazonDriver driver) {

		String criticalError = "";

		// Only one check exists, so criticalError ends up empty or holding this single message.
		if (StringUtils.isBlank(settingAccessToken.getAccessToken())) {
			criticalError += (criticalError.equals("") ? "" : "<br>") + "access token not valid";
		}

		if (StringUtils.isNotBlank(criticalError)) {
			throw new MarketplaceException("checkCredential", "AmazonDriver", criticalError);
		}
		
		//Check access token expiration date
		if(isTokenExpired(null)) {
			refreshAuthentication(new AccessTokenRequest());
		}else {

			// The stored token is put into APIServer's cache under the LWA access-token key,
			// creating the cache entry when none exists yet.
			String tokenKey = APIServer.TokenTypeEnum.lwaAccessToken.toString();
			AccessTokenResponse lwaAccessToken = (AccessTokenResponse) apiServer.getCachedTokens().get(tokenKey);
			if(lwaAccessToken==null) {
				lwaAccessToken = new AccessTokenResponse();
			}
			
			lwaAccessToken.setAccessToken(this.settingAccessToken.getAccessToken());
			lwaAccessToken.setExpiresIn(this.settingAccessToken.getExpiresIn());
			lwaAccessToken.setRefreshToken(this.settingAccessToken.getRefreshToken());
			lwaAccessToken.setTokenType(this.settingAccessToken.getTokenType());

			// The cache entry is given the stored expiration date, matching the check in
			// isTokenExpired.
			apiServer.getCachedTokens().put(tokenKey, lwaAccessToken, settingAccessToken.getExpirationDate());
		}
		
		return Boolean.TRUE;
	}

	@Override
	public Boolean checkAPISettings(AmazonDriver driver) {
		// Migrate the credential when a stored credential has a token
		if (this.credentialBundle.getCredential().getId() != null && StringUtils.isNotBlank(credentialBundle.getCredential().getToken())) {
			// Migration replaces settingAccessToken with the result of manageApiMigration, which
			// returns the same object when it is already authorized and authenticated.
			settingAccessToken = manageApiMigration(this.credentialBundle.getCredential().getMerchant_id(),
					this.credentialBundle.getCredential().getToken());
		}

		// API Check credenziali
		if (Boolean.TRUE.equals(settingAccessToken.getClientAuthenticated())) {
			checkCredential(driver);
		}

		return Boolean.TRUE;
	}

	@Override
	public String buildAuthorizationEndpoint(AuthorizationRequest request) throws OAuthException {
		request.setApplicationId(spApiApplicationId);
		request.setRedirectUri(redirectUrl);
		return apiServer.buildAuthorizationEndpoint(request);
	}

	@Override
	public SettingAccessToken manageApiMigration(String merchantId, String token) {

		// Either flag missing reruns the whole flow, e.g. authorized TRUE with authenticated null
		// still exchanges the token again.
		if (!Boolean.TRUE.equals(settingAccessToken.getClientAuthorized())
				|| !Boolean.TRUE.equals(settingAccessToken.getClientAuthenticated())) {

			// An application-level LWA token and temporary STS credentials sign this call, because
			// the seller has no SP-API token yet.
			AccessTokenResponse atResponse = apiServer.getLWAAccessToken();
			STSCredentialsResponse stsResponse = apiServer.getSTSCredentials();

			RequestParameters request = new RequestParameters();
			request.setAccessToken(atResponse.getAccessToken());
			request.setUrlServer(amzChannel.getSpServiceUrl());
			request.setServiceName(RequestServiceNameEnum.EXECUTE_API);
			request.setAwsAccessKeyId(stsResponse.getAccessKeyId());
			request.setAwsSecretAccessKey(stsResponse.getSecretAccessKey());
			request.setAwsSessionToken(stsResponse.getSessionToken());
			request.setAwsRegion(amzChannel.getAwsRegion());

			AuthorizationRequest payload = new AuthorizationRequest();
			payload.setDeveloperId(amzChannel.getDeveloperId());
			payload.setMwsAuthToken(token);
			payload.setSellingPartnerId(merchantId);

			// The response value is the authorization code that is exchanged for tokens below.
			SpApiResponse<String> res = apiServer.clientAuthorization(request, payload);

			String authorizationCode = res.getResponse();
			settingAccessToken.setAuthorizationRequestDate(new Date());
			settingAccessToken.setAuthorizationCode(authorizationCode);
			// Authorized is set before the token exchange, so a failure in clientAuthentication
			// leaves authorized TRUE and authenticated unset, and the next call reruns the flow.
			settingAccessToken.setClientAuthorized(Boolean.TRUE);

			AccessTokenRequest authParams = new AccessTokenRequest();
			authParams.setGrantType(SpApiLWAGrantTypeEnum.authorization_code);
			authParams.setCode(authorizationCode);
			// The authorization_code grant returns the access and refresh tokens stored below.
			OAuthAccessToken accessToken = clientAuthentication(authParams);

			settingAccessToken.setTokenType(accessToken.getTokenType());
			settingAccessToken.setAccessToken(accessToken.getAccessToken());
			settingAccessToken.setExpiresIn(accessToken.getExpiresIn());
			settingAccessToken.setExpirationDate(accessToken.getExpirationDate());
			settingAccessToken.setRefreshToken(accessToken.getRefreshToken());
			settingAccessToken.setClientAuthenticated(Boolean.TRUE);

			// The saved migration details take the merchant id and token from the credential
			// bundle, not from the method's parameters.
			JSONObject params = new JSONObject();
			params.put("sellingPartnerId", this.credentialBundle.getCredential().getMerchant_id());
			params.put("mwsAuthToken", this.credentialBundle.getCredential().getToken());
			params.put("authorizationWorkflow", "migration");

			settingAccessToken.setExtraInfo(params.toString());

			// Writing the API type and token to the bundle is what marks the credential as
			// migrated to SP-API.
			this.credentialBundle.setCredentialApitype(AmzApiTypeEnum.SP_API.toString());
			this.credentialBundle.setCredentialAccessToken(settingAccessToken);
		}

		return settingAccessToken;
	}

	@Override
	public OAuthAccessToken clientAuthentication(AccessTokenRequest params) throws OAuthException {
		AccessTokenResponse response = apiServer.clientAuthentication(params);

		OAuthAccessToken res = new OAuthAccessToken();
		res.setAccessToken(response.getAccessToken());
		// The expires-in value from the response is passed to setExpirationDate; expiresIn itself
		// is not set on the result here.
		res.setExpirationDate(response.getExpiresIn());
		res.setRefreshToken(response.getRefreshToken());
		res.setTokenType(response.getTokenType());

		return res;
	}

	@Override
	public OAuthAccessToken refreshAuthentication(AccessTokenRequest params) throws OAuthException {

		// Grant type and refresh token on the caller's params are overwritten, so callers can pass
		// an empty request.
		params.setGrantType(SpApiLWAGrantTypeEnum.refresh_token);
		params.setRefreshToken(settingAccessToken.getRefreshToken());

		OAuthAccessToken res = clientAuthentication(params);

		// Every token field is replaced by the response, the refresh token included.
		settingAccessToken.setAccessToken(res.getAccessToken());
		settingAccessToken.setExpiresIn(res.getExpiresIn());
		settingAccessToken.setRefreshToken(res.getRefreshToken());
		settingAccessToken.setTokenType(res.getTokenType());
		settingAccessToken.setExpirationDate(res.getExpirationDate());

		// Pushing the updated token into the bundle lets the refreshed values be stored with the
		// credential.
		credentialBundle.setCredentialAccessToken(settingAccessToken);

		return res;
	}
	
	/**
	 * PUTs the feed content as UTF-8 to the pre-signed URL with the same Content-Type used when
	 * the document was created, and returns TRUE or throws.
	 */
	public Boolean uploadFeedData(String content, String contentType, String sUrl) throws Exception {
		
	
		// Connecting and waiting for a pooled connection may each take up to 60 s, and a socket
		// may sit idle for up to 900 s (15 minutes) during large transfers.
		RequestConfig config = RequestConfig.custom()
				  .setConnectTimeout(60000)
				  .setConnectionRequestTimeout(60000)
				  .setSocketTimeout(900000)
				  .build();
		
		try (CloseableHttpClient httpclient = HttpClientBuilder.create()
				.setDefaultRequestConfig(config)
				.build();) {
			HttpPut httpPut = new HttpPut(sUrl);
			httpPut.setHeader("Content-Type", contentType);
			StringEntity stringEntity = new StringEntity(content, StandardCharsets.UTF_8);
			httpPut.setEntity(stringEntity);

			try (CloseableHttpResponse response = httpclient.execute(httpPut);) {

				// Any status other than 200, including other 2xx codes, counts as a failure.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new RestException("uploadFeedData", "SP_API",
							"Failed HTTP error code : " + response.getStatusLine().getStatusCode() + " " + sUrl);
				}
			}
		} catch (Exception e) {
			// Every failure, including the RestException for a bad status, is wrapped again with
			// only its message, so the original exception is not attached as cause.
			throw new RestException("uploadFeedData", "SP_API", e.getLocalizedMessage());
		}

		return Boolean.TRUE;
	}
	
	/**
	 * Downloads and decodes a document, retrying once as plain text when gzip decoding fails with
	 * a ZipException, for example when the body is not actually compressed.
	 */
	public String downloadFeedDocument(String sUrl, SpApiCompressionAlgorithmEnum compression, AtomicReference<String> contentType){ 
		try {
			// A null compression takes the plain path directly, as getShippingRules does.
			return _downloadFeedDocument(sUrl, compression, contentType);
		}catch(ZipException zipException) {
			logger.warn("error calling {} with compression {}. We will retry without compression", sUrl, compression);
			try {
				// If the plain retry also fails with a ZipException, the RestException thrown
				// carries the first exception.
				return _downloadFeedDocument(sUrl, SpApiCompressionAlgorithmEnum.TEXT_PLAIN, contentType);
			} catch (ZipException newZipException) {
				logger.warn("error calling {} withhout compression too... We will retrhor the orginal exception", sUrl, compression);
				throw new RestException("downloadFeedDocument", "SP_API", zipException.getLocalizedMessage(), zipException);
			}
		}
	}
	
	/**
	 * Fetches the URL with a new client, picks the charset from the response, optionally gunzips,
	 * and returns the whole body as a string.
	 */
	private String _downloadFeedDocument(String sUrl, SpApiCompressionAlgorithmEnum compression, AtomicReference<String> contentType) throws ZipException{
		
		RequestConfig config = RequestConfig.custom()
				  .setConnectTimeout(60000)
				  .setConnectionRequestTimeout(60000)
				  .setSocketTimeout(900000)
				  .build();
		
		try (CloseableHttpClient httpclient = HttpClientBuilder.create()
				.setDefaultRequestConfig(config)
				.build();) {
			HttpGet httpGet = new HttpGet(sUrl);

			try (CloseableHttpResponse response = httpclient.execute(httpGet);) {
				// A non-200 status throws a RestException, which the RuntimeException handler
				// below wraps again.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new RestException("downloadFeedDocument", "SP_API",
							"Failed : HTTP error code : " + response.getStatusLine().getStatusCode() + " " + sUrl);
				}
				
				// Default charset
				String charset = "ISO-8859-15";
				// Without a Content-Type header or a charset in it, an exception is swallowed and
				// ISO-8859-15 stays; the caller's reference is set only after a charset was found,
				// and a null reference is tolerated because its NullPointerException is swallowed
				// after the charset is already taken.
				try {
					Header header = response.getFirstHeader("Content-Type");
					
					ContentType ct = ContentType.parse(header.getValue());
					charset = ct.getCharset().displayName();
					
					contentType.set(header.getValue());
				} catch (Exception e) {
				}
				
				// Both streams are closed by the try; the gzip stream is added only for GZIP
				// compression.
				try (InputStream content = response.getEntity().getContent(); InputStream is = SpApiCompressionAlgorithmEnum.GZIP.equals(compression) ? new GZIPInputStream(content) : content) {
					String resultAsString = CharStreams.toString(new InputStreamReader(is, charset));
					return resultAsString;
				}
			} 
		}catch(RuntimeException e) {
			throw new RestException("downloadFeedDocument", "SP_API", e.getLocalizedMessage(), e);
		}catch(ZipException e) {
			// ZipException is a subclass of IOException, so it must be caught first to reach
			// downloadFeedDocument unwrapped and trigger the plain-text retry.
			throw e;
		}catch(IOException e) {
			throw new RestException("downloadFeedDocument", "SP_API", e.getLocalizedMessage(), e);
		}
	}

	@Override
	public ApiInventorySupplyResult getInventorySupplyList(Collection<String> skus) throws Exception {
		RequestParameters request = buildRequestParameters();
		GetInventorySummariesRequest payload = new GetInventorySummariesRequest();
		payload.setMarketplaceIds(amzChannel.getChannelCode());
		payload.setDetails(Boolean.TRUE);
		payload.setGranularityType("Marketplace"); 
		payload.setGranularityId(amzChannel.getChannelCode());
		payload.setSellerSkus(String.join(",", skus));
		
		ApiInventorySupplyResult res = new ApiInventorySupplyResult();
		res.setItems(apiServer.getInventorySummaries(request, payload), SpApiInventorySummaryWrp.class);

		return res;
	}

	@Override
	public boolean isTokenExpired(OAuthParameters params) throws OAuthException {
		// The params argument is ignored; a token with no expiration date counts as expired, so an
		// empty SettingAccessToken always does.
		return settingAccessToken.getExpirationDate() == null
				|| settingAccessToken.getExpirationDate().before(new Date());
	}

	@Override
	public String buildRedirectUrl(OAuthParameters params) throws OAuthException {
		return redirectUrl;
	}

	@Override
	public ApiListingItemResult getListingItem(List<Channel> channels, String sku) {
		RequestParameters request = buildRequestParameters();
		request.setSValue(sku);
		request.setMarketplaceIds(channels.stream().map(Channel::getChannel_code).collect(Collectors.toList()));
		
		SpApiListingItem item = apiServer.getListing(request);
		ApiListingItemResult res = new ApiListingItemResult();
		res.setItem(new SpApiListingItemWrp(item));
		
		return res;
	}
	
	/**
	 * Submits a full listing for the SKU to every given channel's marketplace and wraps the
	 * submission response.
	 */
	public ApiListingSubmissionResult putListingItem(List<Channel> channels, String sku, ListingsItemSubmissionRequest payload) {
		RequestParameters request = buildRequestParameters();
		request.setSValue(sku);
		request.setMarketplaceIds(channels.stream().map(Channel::getChannel_code).collect(Collectors.toList()));
		
		ListingsItemSubmissionResponse response = apiServer.putListing(request, payload);
		ApiListingSubmissionResult res = new ApiListingSubmissionResult();
		res.setResult(new SpApiListingSubmissionWrp(response));
		
		return res;
	}
	
	/**
	 * Deletes the SKU's listing in the given marketplaces; the response is wrapped like a
	 * submission.
	 */
	public ApiListingSubmissionResult deleteListingItem(List<Channel> channels, String sku) {
		RequestParameters request = buildRequestParameters();
		request.setSValue(sku);
		request.setMarketplaceIds(channels.stream().map(Channel::getChannel_code).collect(Collectors.toList()));
		
		ListingsItemSubmissionResponse response = apiServer.deleteListing(request);
		ApiListingSubmissionResult res = new ApiListingSubmissionResult();
		res.setResult(new SpApiListingSubmissionWrp(response));
		
		return res;
	}
	
	/**
	 * Applies a partial update to the SKU's listing in the given marketplaces and wraps the
	 * submission response.
	 */
	public ApiListingSubmissionResult patchListingItem(List<Channel> channels, String sku, ListingsItemSubmissionRequest payload) {
		RequestParameters request = buildRequestParameters();
		request.setSValue(sku);
		request.setMarketplaceIds(channels.stream().map(Channel::getChannel_code).collect(Collectors.toList()));

		ListingsItemSubmissionResponse response = apiServer.patchListing(request, payload);
		ApiListingSubmissionResult res = new ApiListingSubmissionResult();
		res.setResult(new SpApiListingSubmissionWrp(response));
		
		return res;
	}
	
	/**
	 * Returns the raw participations JSON that checkChannelAuthorization scans for marketplace
	 * ids.
	 */
	public ObjectNode getMarketplaceParticipations() {

		RequestParameters request = buildRequestParameters();

		return apiServer.getMarketplaceParticipations(request);
	}
	
	/**
	 * Maps each merchant shipping group value allowed by the PRODUCT product type schema to its
	 * display name, e.g. enum ["a1","b2"] with enumNames ["Standard","Express"] gives
	 * {a1=Standard, b2=Express}.
	 */
	public Map<String, String> getShippingRules(List<Channel> channels) throws Exception {
		Map<String, String> ret = new HashMap<>();
		
		RequestParameters request = buildRequestParameters();
		request.setSValue("PRODUCT");
		
		ObjectNode definitions = apiServer.getDefinitionsProductType(credentialBundle.getCredential().getMerchant_id(), channels.stream().map(Channel::getChannel_code).collect(Collectors.toList()), request);
		// The definitions point at the JSON schema through schema.link.resource, which is
		// downloaded separately.
		String url = definitions.with("schema").with("link").get("resource").asText();
		if (StringUtils.isNotBlank(url)) {
			// The schema is fetched without compression and without collecting a content type.
			String schema = downloadFeedDocument(url, null, null);
			ObjectNode node = new ObjectMapper().readValue(schema, ObjectNode.class);
			ObjectNode value = node.with("properties").with("merchant_shipping_group").with("items").with("properties").with("value");
			ArrayNode enumNames = value.withArray("enumNames");
			ArrayNode enumValues = value.withArray("enum");
			// Values and names are paired by index, so enumNames must be at least as long as enum.
			for (int i=0; i<enumValues.size(); i++) {
				ret.put(enumValues.get(i).asText(), enumNames.get(i).asText());
			}
		}
		
		return ret;
	}
	
	/**
	 * Accepts either a stored group value or its display name and returns the value, e.g. with the
	 * map above "Express" gives "b2", "a1" gives "a1", and an unknown "Other" is returned
	 * unchanged; each call downloads the rules again.
	 */
	public String getShippingRuleValue(List<Channel> channels, String shippingRuleName) throws Exception {
		Map<String, String> rules = getShippingRules(channels);
		if (rules.containsKey(shippingRuleName)) {
			return shippingRuleName;
		}
		// When several values share one display name, the first in map iteration order is
		// returned.
		Optional<String> key = rules.entrySet().stream().filter(entry -> entry.getValue().equals(shippingRuleName)).map(Map.Entry::getKey).findFirst();
		return key.orElse(shippingRuleName);
	}
	
	public List<SpApiFeed> getFeeds() throws Exception {
		RequestParameters request = buildRequestParameters();
		// The report type field carries the feed type here, so only listings feeds are listed.
		request.setReportType(AmzFeedTypeEnum.CREATE_UPDATE_LISTINGS_FEED.getSpApiValue());
		// The request value carries a comma-joined list of the queued and in-progress statuses, so
		// only unfinished feeds are returned.
		request.setSValue(Arrays.asList(SpApiProcessingStatusEnum.IN_QUEUE.getValue(), SpApiProcessingStatusEnum.IN_PROGRESS.getValue()).stream().collect(Collectors.joining(",")));
		List<SpApiFeed> feeds = apiServer.getFeeds(request);
		return feeds;
	}
	
	/**
	 * Asks Amazon to cancel the feed and returns the APIServer's answer.
	 */
	public Boolean cancelFeed(String feedId) throws Exception {
		RequestParameters request = buildRequestParameters();
		request.setSValue(feedId);
		return apiServer.cancelFeed(request);
	}

	/**
	 * Creates an SQS destination for the credential rotation queue, then subscribes both
	 * client-secret notification types to it, returning both subscription ids with an enabled
	 * flag.
	 */
	public ObjectNode clientSecretRotationNotificationSubscription() {
		ObjectNode res = JsonNodeFactory.instance.objectNode();
		RequestParameters request = buildRequestParameters();
		
		CreateDestinationRequest destinationReq = new CreateDestinationRequest();
		// The destination points at the queue's ARN, which is where getSQSQueueNotifications later
		// reads messages.
		destinationReq.setResourceSpecification(DestinationResourceSpecification.createSqsArnResource(AWSQueueEnum.sr_credential_rotation.getArn()));
		destinationReq.setName("sr_credential_rotation_destination");
		CreateDestinationResponse destinationResp = apiServer.createDestination(request, destinationReq);
		
		// The notification type travels as the request value, so the same request and subscription
		// objects are reused with only the type and payload version changed.
		request.setSValue(NotificationTypeEnum.clientSecretExpiration.getValue());
		CreateSubscriptionRequest subscriptionReq = new CreateSubscriptionRequest();
		subscriptionReq.setPayloadVersion(NotificationTypeEnum.clientSecretExpiration.getVersion());
		subscriptionReq.setDestinationId(destinationResp.getPayload().getDestinationId());
		CreateSubscriptionResponse subscriptionResp =  apiServer.createSubscription(request, subscriptionReq);
		res.put("expiration", subscriptionResp.getPayload().getSubscriptionId());
		
		// If this second subscription fails, the destination and the first subscription stay
		// created.
		request.setSValue(NotificationTypeEnum.newClientSecret.getValue());
		subscriptionReq.setPayloadVersion(NotificationTypeEnum.newClientSecret.getVersion());
		subscriptionResp =  apiServer.createSubscription(request, subscriptionReq);
		res.put("token", subscriptionResp.getPayload().getSubscriptionId());
		
		res.put("enabled", true);
		return res;
	}
	
	/**
	 * Asks the API to rotate the application's client secret; the new secret later arrives as a
	 * queue notification read by getNewClientSecret.
	 */
	public Boolean rotateApplicationClientSecret() {
		RequestParameters request = buildRequestParameters();
		return apiServer.rotateApplicationClientSecret(request);
	}
	
	/**
	 * Returns the expiry notice with the latest expiry time when that time is less than 30 days
	 * away, removing it from the queue; otherwise returns null and leaves the messages in place.
	 */
	public ApiNotification checkClientSecretExpiration() {
		List<String> notificationFilter = Arrays.asList(NotificationTypeEnum.clientSecretExpiration.getValue());
		List<ApiNotification> notifications = getSQSQueueNotifications(AWSQueueEnum.sr_credential_rotation, notificationFilter);
		if (CollectionUtils.isNotEmpty(notifications)) {
			// Sorted newest expiry first, so only the latest notice is checked and removed; older
			// matching messages stay in the queue.
			Collections.sort(notifications, Comparator.comparing((ApiNotification n) -> n.getNotification().getPayload().getApplicationOAuthClientSecretExpiry().getClientSecretExpiryTime()).reversed());
			ApiNotification latestNotification = notifications.get(0);
			OffsetDateTime expiryTime = latestNotification.getNotification().getPayload().getApplicationOAuthClientSecretExpiry().getClientSecretExpiryTime();
			OffsetDateTime now = OffsetDateTime.now();
			// For example, an expiry 20 days out is returned and deleted, while one 45 days out
			// gives null.
			boolean isExpiringSoon = expiryTime.isBefore(now.plusDays(30));
			if (isExpiringSoon) {
				// The message is deleted with its receipt handle so the same notice is not handled
				// twice.
				apiServer.removeSQSQueueMessage(AWSQueueEnum.sr_credential_rotation, latestNotification.getReference());
				return latestNotification;
			}
		}
		return null;
	}
	
	/**
	 * Takes the new-secret notice whose secret expires latest, deletes it from the queue and
	 * returns it, with no time check; returns null when there is none.
	 */
	public ApiNotification getNewClientSecret() {
		List<String> notificationFilter = Arrays.asList(NotificationTypeEnum.newClientSecret.getValue());
		List<ApiNotification> notifications = getSQSQueueNotifications(AWSQueueEnum.sr_credential_rotation, notificationFilter);
		if (CollectionUtils.isNotEmpty(notifications)) {
			// Sorted by the new secret's expiry time, latest first, so the most recently issued
			// secret wins when several notices are queued.
			Collections.sort(notifications, Comparator.comparing((ApiNotification n) -> n.getNotification().getPayload().getApplicationOAuthClientNewSecret().getNewClientSecretExpiryTime()).reversed());
			ApiNotification latestNotification = notifications.get(0);
			apiServer.removeSQSQueueMessage(AWSQueueEnum.sr_credential_rotation, latestNotification.getReference());
			return latestNotification;
		}
		return null;
	}

	/**
	 * Reads all current messages from the queue and keeps those whose notification type is in the
	 * filter and whose payload names this application's LWA client id, storing each with its
	 * receipt handle for later deletion.
	 */
	private List<ApiNotification> getSQSQueueNotifications(AWSQueueEnum queue, List<String> notificationFilter) {
		List<ApiNotification> notifications = new ArrayList<>();
		List<SQSMessage> messages = apiServer.getSQSQueueMessages(queue);
		if (CollectionUtils.isNotEmpty(messages)) {
			ObjectMapper om = new ObjectMapper();
			// The time module lets the payload's OffsetDateTime fields be read.
			om.registerModule(new JavaTimeModule());
			om.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

			// Notices for other applications' client ids on the same queue are skipped by
			// comparing against this id.
			String lwaCredentialClientId = apiServer.getLWACredentialClientId();
			messages.forEach(message -> {
				try {
					SpApiNotification notification = om.readValue(message.getBody(), SpApiNotification.class);

					// Either the new-secret or the expiry part of the payload may carry the
					// matching client id; a message lacking both parts is skipped.
					if (notificationFilter.contains(notification.getNotificationType()) &&
							((notification.getPayload().getApplicationOAuthClientNewSecret() != null && lwaCredentialClientId.compareTo(notification.getPayload().getApplicationOAuthClientNewSecret().getClientId()) == 0) ||
							 (notification.getPayload().getApplicationOAuthClientSecretExpiry() != null && lwaCredentialClientId.compareTo(notification.getPayload().getApplicationOAuthClientSecretExpiry().getClientId()) == 0))) {
						notifications.add(ApiNotification.build(message.getReceiptHandle(), notification));
					}

				} catch (Exception e) {
					// One unreadable message aborts the whole read, and no notifications are
					// returned.
					throw new RuntimeException(e);
				}
			});
		}
		return notifications;
	}
	
}

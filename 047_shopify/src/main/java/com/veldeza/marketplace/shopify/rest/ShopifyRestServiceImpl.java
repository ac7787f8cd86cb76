package com.veldeza.marketplace.shopify.rest;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.file.storage.DriverFile;
import com.veldeza.marketplace.file.storage.FileStorage;
import com.veldeza.marketplace.file.storage.FileStorageTempImpl;
import com.veldeza.marketplace.file.storage.HistoryKey;
import com.veldeza.marketplace.file.storage.MarketplaceDriverFileException;
import com.veldeza.marketplace.shopify.ShopifyOAuthResponse;
import com.veldeza.marketplace.shopify.ShopifyOAuthRestService;
import com.veldeza.marketplace.shopify.rest.model.ShopifyRequest;
import com.veldeza.marketplace.shopify.rest.model.ShopifyResponse;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopifyRestServiceImpl {

	private final static Logger logger = LoggerFactory.getLogger(ShopifyRestServiceImpl.class);
	//
	// shop calls limit
	private boolean callDelay = false;
	//
	private final String merchantId;
	private final int connectionTimeout;
	private final int communicationTimeout;
	private final HistoryKey historyKey;
	private final CredentialBundle credentialBundle;
	//
	private ShopifyOAuthRestService shopifyOAuthRestService;

	private static final String API_PATH_2023_07 = "/admin/api/2023-07";
	private static final String API_PATH = API_PATH_2023_07;
	private final boolean tokenBased; // credential is token based
	private boolean justRefreshedToken = false;
	private Optional<ShopifyOAuthResponse> oAuthResponse = Optional.empty();

	private static final int MAX_PRODUCTS_PER_PAGE = 250;

	// new host returned by a 301 redirect
	// key is merchantId
	private Map<String, String> mapHost301ToNewHost = Collections.synchronizedMap(new HashMap<String, String>());

	private Set<String> setDeprecated = Sets.newConcurrentHashSet();

	public ShopifyRestServiceImpl(
		boolean callDelay,
		CredentialBundle credentialBundle,
		int connectionTimeout,
		int communicationTimeout,
		HistoryKey historyKey
	) {
		this.callDelay = callDelay;
		this.credentialBundle = credentialBundle;
		this.merchantId = credentialBundle.getCredential().getMerchant_id();
		this.connectionTimeout = connectionTimeout;
		this.communicationTimeout = communicationTimeout;
		this.historyKey = historyKey;
		//
		this.shopifyOAuthRestService = new ShopifyOAuthRestService(credentialBundle.getCredential().getMerchant_id());
		this.shopifyOAuthRestService.setConnectTimeout(connectionTimeout);
		this.shopifyOAuthRestService.setSocketTimeout(communicationTimeout);
		// Whether the credential is token based is decided once, here, from whether it has an
		// OAuth key and secret. Each request afterward reads the token again from the credential.
		this.oAuthResponse = getShopifyOAuthToken(this.credentialBundle.getCredential());
		this.tokenBased = this.oAuthResponse.isPresent();
	}

	/**
	 * Returns an optional of ShopifyOAuthResponse of a token
	 *
	 * The ShopifyOAuthResponse of a token is present when credential has the api_key and api_key_secret field populated.
	 * Otherwise ShopifyOAuthResponse is empty.
	 *
	 * @param credential from db that is the oauth app used to perform call to Shopify
	 * @return empty if no oauth token available for credential, a filled object otherwise
	 */
	private Optional<ShopifyOAuthResponse> getShopifyOAuthToken(Credential credential) {
		// A null or blank key or secret leads to an empty result.
		if (!StringUtils.isBlank(credential.getApi_key()) && !StringUtils.isBlank(credential.getApi_key_secret())) {
			return Optional.ofNullable(ShopifyOAuthRestService.getOAuthToken(credential));
		} else {
			return Optional.empty();
		}
	}

	private ShopifyRequest buildShopifyRequestGet(String endpoint) {
		return new ShopifyRequest(merchantId, API_PATH, endpoint, null, null, "GET");
	}

	private ShopifyRequest buildShopifyRequest(String endpoint, JSONObject params, JSONObject payload, String method) {
		return new ShopifyRequest(merchantId, API_PATH, endpoint, params, payload, method);
	}

	////
	// APIS
	////

	public JSONObject deprecatedApiCalls() throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		// This call stays pinned to the 2023-07 path even if API_PATH changes.
		ShopifyRequest shopifyRequest = new ShopifyRequest(merchantId, API_PATH_2023_07, "deprecated_api_calls", null, null, "GET");
		return rest(shopifyRequest);
	}

	public ShopifyResponse locations() throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequestGet("locations"), ShopifyResponse.class);
	}

	public JSONObject orders(JSONObject params) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		ShopifyRequest shopifyRequest = buildShopifyRequest("orders", params, null, "GET");
		shopifyRequest.setResponeOnFile(true);
		return rest(shopifyRequest);
	}

	public JSONObject orderTransaction(Long code_number, JSONObject payload) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("orders/" + code_number.toString() + "/transactions", null, payload, "POST"));
	}

	public JSONObject orderTransactions(Long code_number) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("orders/" + code_number.toString() + "/transactions", null, null, "GET"));
	}

	public JSONObject getOrderFulfillments(Long code_number) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("orders/" + code_number.toString() + "/fulfillment_orders", null, null, "GET"));
	}

	public JSONObject getFulfillmentByOrderFulfillment(Long fulfillmentOrderId) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("fulfillment_orders/" + fulfillmentOrderId.toString() + "/fulfillments", null, null, "GET"));
	}

	public JSONObject orderCancel(Long code_number, JSONObject payload) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("orders/" + code_number.toString() + "/cancel", null, payload, "POST"));
	}

	public JSONObject orderRefunds(Long code_number, JSONObject payload) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("orders/" + code_number.toString() + "/refunds", null, payload, "POST"));
	}

	public JSONObject productDelete(String product_id) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("products/" + product_id, null, null, "DELETE"));
	}

	public JSONObject productInsert(JSONObject payload) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("products", null, payload, "POST"));
	}

	public JSONObject productUpdate(String product_id, JSONObject payload) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("products/" + product_id, null, payload, "PUT"));
	}

	public JSONObject productVariationUpdate(String product_id, String variant_id, JSONObject payload)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("products/" + product_id + "/variants/" + variant_id, null, payload, "PUT"));
	}

	public JSONObject productGet(String product_id) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("products/" + product_id, null, null, "GET"));
	}

	public JSONObject productsMetafields(String product_id) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("products/" + product_id + "/metafields", null, null, "GET"));
	}

	public JSONObject ordersMetafields(Long order_id) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("orders/" + order_id + "/metafields", null, null, "GET"));
	}

	public JSONObject createFulfilment(JSONObject create_fulfilment_payload)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("fulfillments", null, create_fulfilment_payload, "POST"));
	}

	public JSONObject fulfillmentsUpdateTracking(Long fulfillmentId, JSONObject payload)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("fulfillments/" + fulfillmentId.toString() + "/update_tracking", null, payload, "POST"));
	}

	public JSONObject productGetByHandle(String handle) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		JSONObject params = new JSONObject();
		params.put("handle", handle);
		return rest(buildShopifyRequest("products", params, null, "GET"));
	}

	public JSONObject inventoryLevelGet(String inventory_item_id) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		JSONObject params = new JSONObject();
		params.put("inventory_item_ids", inventory_item_id);
		return rest(buildShopifyRequest("inventory_levels", params, null, "GET"));
	}

	public JSONObject inventoryLevelSet(JSONObject inventory_level) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("inventory_levels/set", null, inventory_level, "POST"));
	}

	public JSONObject inventoryItemUpdate(String inventoryItemId, JSONObject inventoryItem) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(buildShopifyRequest("inventory_items/" + inventoryItemId, null, inventoryItem, "PUT"));
	}

	public ListingsPaginatedResult productsPaginatedList() throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		JSONObject params = new JSONObject();
		params.put("limit", MAX_PRODUCTS_PER_PAGE);
		ShopifyRequest shopifyRequest = buildShopifyRequest("products", params, null, "GET");
		shopifyRequest.setResponeOnFile(true);
		return restListingsPaginated(shopifyRequest);
	}

	public ListingsPaginatedResult productsPaginatedList(ShopifyRequest shopifyRequest)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		shopifyRequest.setResponeOnFile(true);
		return restListingsPaginated(shopifyRequest);
	}

	////
	// INTERNALS
	////

	private JSONObject rest(ShopifyRequest shopifyRequest)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(shopifyRequest, (conn, isr) -> readResponseAsJSONObject(shopifyRequest, conn, isr));
	}

	private JSONObject readResponseAsJSONObject(ShopifyRequest shopifyRequest, HttpURLConnection conn, InputStreamReader isr) throws JSONException {
		return new JSONObject(new JSONTokener(isr));
	}

	private <T> T rest(ShopifyRequest shopifyRequest, Class<T> clazz)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(shopifyRequest, (conn, isr) -> getObjectMapper().readValue(isr, clazz));
	}

	private ListingsPaginatedResult restListingsPaginated(ShopifyRequest shopifyRequest) throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		return rest(shopifyRequest, (conn, isr) -> parseToListingsPaginatedResult(conn, isr));
	}

	/**
	 *
	 * MpListings is always present (it can be an empty array), the next request is null when there is no next page
	 *
	 * if the Link header contains a "next" link then the next request is present
	 *
	 * if the Link header has no "next" link, then the next request is null and all other pages have already been fetched
	 *
	 * @param conn
	 * @param isr
	 * @return ListingsPaginatedResult containing mpListings and eventually next requests
	 */
	private ListingsPaginatedResult parseToListingsPaginatedResult(HttpURLConnection conn, InputStreamReader isr) {
		String nextUrl = null;
		/*
		 *  check header to know which is the next page
		 *  The LINK header has the form:
		 *  <url of next page>; rel="next", <url of previous page>; rel="previous"
		 *  On the last page only the "previous" link is present
		 *
		 */
		String header = conn.getHeaderField("Link");
		if (!StringUtils.isEmpty(header)) {
			Map<String, String> collect = new HashMap<>();
			// The Link header is split on commas and semicolons into rel -> URL pairs. An entry
			// that does not split into exactly two parts is skipped. With no "next" rel this is
			// the last page.
			String[] values = header.split(",");
			for (int i = 0; i < values.length; i++) {
				String[] link = values[i].split(";");
				if (link != null && link.length == 2) {
					collect.put(link[1].split("=")[1].trim().replace("\"", ""), StringUtils.strip(link[0].trim(), "<>"));
				}
			}
			nextUrl = collect.get("next");
		}
		JSONObject response = new JSONObject(new JSONTokener(isr));
		// Throws JSONException if the response has no "products" array.
		JSONArray mpListings = response.getJSONArray("products");
		if (nextUrl == null) {
			// if nextUrl is null then means no pagination is needed:
			// this is the last page there is no more a next page
			return new ListingsPaginatedResult(null, mpListings);
		} else {
			// The next page's request carries the full URL from the Link header as its endpoint,
			// with no merchant or API path. Its parameters are already encoded in that URL.
			return new ListingsPaginatedResult(new ShopifyRequest(null, null, nextUrl, null, null, "GET"), mpListings);
		}
	}

	private ObjectMapper getObjectMapper() {
		ObjectMapper res = new ObjectMapper();
		res.registerModule(new JavaTimeModule());
		res.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		res.setDateFormat(new StdDateFormat().withColonInTimeZone(true));
		return res;
	}

	private DriverFile buildResponseFile(ShopifyRequest shopifyRequest) {
		// Slashes and colons in the endpoint become "__", and the key is cut to 50 characters.
		// Different endpoints can therefore share a prefix; uniqueness relies on createFile.
		String key = "rest_" + shopifyRequest.getMethod() + "_"
				+ shopifyRequest.getEndpoint().replaceAll("/", "__").replaceAll(":","__");
		key = key.substring(0, Math.min(50, key.length()));
		return getTempFileStorage().createFile(historyKey, key + "_", ".response");
	}

	/**
	 * Execute rest request to Shopify wrapped into a retry loop
	 *
	 * The retry loop is automatic increasing the time to wait for each attempt when Shopify server returns error about Too Many Requests for that account
	 *
	 * This method does not performs transformation from inputstream into T, it's up to the caller to define T and the inner function to parse T from an inputstream reader with the parseFunction
	 *
	 * @param <T>           type of Java result to achieve
	 * @param shopifyRequest shopify request to exeecute
	 * @param parseFunction the function to apply to parsing from connection to T
	 * @return the T derived from parsing function
	 * @throws ShopifyRestException                      when Shopify returns an error status
	 * @throws ShopifyDailyVariantLimitReachedException when attempting to add variants and the daily limit is reached
	 * @throws RuntimeException                          when an IOException occured or the retries are exhausted
	 */
	private <T> T rest(ShopifyRequest shopifyRequest,
			MarketplaceDriver.CheckedBiFunction<HttpURLConnection, InputStreamReader, T, IOException> parseFunction)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		int retry = 0;
		// The counter is incremented before each call, so at most 11 attempts run. The sleep grows
		// linearly: with a 2 second Retry-After the waits are 2, 4, 6 ... seconds. An interrupt
		// during the sleep is swallowed and the loop continues.
		while (retry <= 10) {
			try {
				retry++;
				return restWithNoRetry(shopifyRequest, parseFunction);
			} catch (ShopifyRetryException sre) {
				// we have to retry in {sre.getSecondsToWait()} seconds ( * retry)
				try {
					Thread.sleep(sre.getSecondsToWait() * 1000 * retry);
				} catch (InterruptedException e) {	}
			} catch (IOException ioe) {
				// I/O failures are not retried; only ShopifyRetryException causes another attempt.
				throw new RuntimeException("error during " + shopifyRequest.getEndpoint(), ioe);
			}
		}
		throw new RuntimeException("unable to do shopifyRequest for 429 Too Many Request");
	}

	/**
	 * Parse shopifyRequest and return parseFunction result applied to HttpURLConnection and InputStreamReader
	 * @param shopifyRequest
	 * @param parseFunction the function to apply to generate result
	 *
	 * @throws ShopifyDailyVariantLimitReachedException
	 */
	private <T> T restWithNoRetry(ShopifyRequest shopifyRequest,
							 MarketplaceDriver.CheckedBiFunction<HttpURLConnection, InputStreamReader, T, IOException> parseFunction)
			throws ShopifyRestException, ShopifyDailyVariantLimitReachedException, ShopifyRetryException, IOException {
		checkCallDelay();

		/*
		 * When executing GET for paginated the Shopify concatenates as string the
		 * parameters Endpoint will contain both string as url as parameters,
		 * endpointWithParams will not add parameters
		 */

		String sUrl;
		if (shopifyRequest.getMethod().equalsIgnoreCase("get")) {
			sUrl = shopifyRequest.buildEndpointWithParams();
		} else {
			// A host learned from an earlier 301 replaces the merchant part of the URL. GET
			// requests never use it because their redirects are followed by the connection itself.
			if (this.mapHost301ToNewHost.containsKey(shopifyRequest.getMerchantId())) {
				sUrl = shopifyRequest.buildEndpointWithParamsWithCustomMerchantId(this.mapHost301ToNewHost.get(shopifyRequest.getMerchantId()));
			} else {
				sUrl = shopifyRequest.buildEndpointWithParams();
			}
		}
		URL url = new URL(sUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		String password = this.credentialBundle.getCredential().getPassword();
		if (this.tokenBased) {
			// token based so need to freshen token if expired
			ShopifyOAuthResponse response = getShopifyOAuthToken(this.credentialBundle.getCredential())
					.orElseThrow(() -> new IllegalStateException("cannot found oauthResponse inside credential " + this.credentialBundle.getCredential().getId()));
			// When there is neither an expiry date nor an expires-in value, an expiry is derived
			// so the comparison below never sees a null date.
			if (response.get_expireDateTime() == null && response.getExpireIn() == 0L) {
				// no valid expiration date available so we calculate one
				response = response.withExpireDate();
			}
			// The token counts as expired 10 seconds after its expiry time. For example, a token
			// that expires at 12:00:00 is still used at 12:00:09 and refreshed from 12:00:11
			// onward. Until then, a 401 refresh further down covers a token that is rejected
			// early.
			if (LocalDateTime.now().isAfter(response.get_expireDateTime().plusSeconds(10L))) {
				// expirationDate is expired so needs to refresh token
				response = refreshOauthToken(this.credentialBundle.getCredential());
			}
			password = response.getAccessToken();
		}

		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("X-Shopify-Access-Token", password);

		conn.setConnectTimeout(this.connectionTimeout);
		conn.setReadTimeout(this.communicationTimeout);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		// Redirects are followed automatically only for GET. Other methods must see the 301
		// themselves so the new host can be recorded for this merchant and the request re-sent
		// there.
		conn.setInstanceFollowRedirects(shopifyRequest.getMethod().equalsIgnoreCase("get"));

		JSONObject payload = shopifyRequest.getPayload();
		conn.setRequestMethod(shopifyRequest.getMethod());

		Map<String, List<String>> reqHeaderFields = conn.getRequestProperties();
		if (payload != null && payload.length() > 0) {
			String post = payload.toString();
			byte[] postData = post.getBytes(StandardCharsets.UTF_8);
			// The stream is not closed here; the body is sent when the response code is first
			// read.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(postData);
		}

		// Only the first 301 for a merchant records a new host; once a host is recorded, a later
		// 301 falls through to the status checks and ends as a ShopifyRestException. The restart
		// builds the URL again, and non-GET requests pick up the recorded host. If the Location
		// header is missing, the resulting exception is caught, only a warning is logged, and the
		// code goes on to the other status checks.
		if (conn.getResponseCode() == 301 && !this.mapHost301ToNewHost.containsKey(shopifyRequest.getMerchantId())) {
			try {
				List<String> locations = conn.getHeaderFields().get("Location");
				if (locations.size() == 1) {
					String location = locations.get(0);
					URI uri = new URI(location);
					String newHost = uri.getScheme() + "://" + uri.getHost();
					this.mapHost301ToNewHost.put(shopifyRequest.getMerchantId(), newHost);
				}
				// restart !!
				return restWithNoRetry(shopifyRequest, parseFunction);
			} catch (Exception e) {
				// just exit in error
				logger.warn("Unable to read Location from 301 response");
			}
		}

		// Both 429 and 430 are handled as rate limiting. The daily variant limit is checked first
		// because waiting would not help it, so it is thrown straight to the caller instead of
		// being retried.
		if (conn.getResponseCode() == 429 || conn.getResponseCode() == 430) {
				String httpErrorMessage = MpUtils.getHttpErrorMessage(conn);
					if (httpErrorMessage.contains("Daily variant creation limit reached")) {
						throw new ShopifyDailyVariantLimitReachedException();
					}

					String retryAfter = conn.getHeaderField("Retry-After");
					// Wait in seconds: the Retry-After value when it parses, 1 when the header
					// cannot be parsed, and 2 when the header is absent. intValueExact throws
					// ArithmeticException for a fractional value such as "1.5", and that exception
					// escapes the retry loop.
					BigDecimal value = BigDecimal.ONE;
					if (!Strings.isNullOrEmpty(retryAfter)) {
						try {
							value = new BigDecimal(retryAfter);
						} catch (Exception e) {
							logger.error("unabel to translate retry-after header {} to BigDecimal", retryAfter, e);
							value = BigDecimal.ONE;
						}
					} else {
						value = BigDecimal.valueOf(2);
					}
					logger.info("Shopify returned an 429 with Retry-After of {}. Wait will be  {}", retryAfter, value);
					throw new ShopifyRetryException(value.intValueExact());
				}
		// when 401 and token based means expired token so we refresh it and retry
		if (conn.getResponseCode() == 401 && !this.justRefreshedToken && this.tokenBased) {
			// As the refreshOauthToken method will update the credential with the fresh token the subsequent call will provide new token
			refreshOauthToken(this.credentialBundle.getCredential());
			this.justRefreshedToken = true;
			// This goes back through the full retry loop, so 429 handling and the call delay apply
			// to the repeated request as well.
			return rest(shopifyRequest, parseFunction);
		}
		this.justRefreshedToken = false;
		// calculateCallLimit runs only on 2xx responses, so the delay flag keeps its last value
		// after errors.
		if (conn.getResponseCode() >= 200 && conn.getResponseCode() <= 299) {
			calculateCallLimit(conn);
			// The body is first copied to a temporary file and then parsed from that file. This
			// keeps large listings off the live socket during parsing, and the file is handed to
			// MarketplaceDriverFileException when parsing fails. The file is always released in
			// the finally block, on success and on error alike.
			if (shopifyRequest.isResponeOnFile()) {
				DriverFile file = null;
				try {
					file = buildResponseFile(shopifyRequest);
					checkDeprecatedReason(Optional.of(file), conn, shopifyRequest);
					try (OutputStream fos = new FileOutputStream(file.toFile())) {
						ByteStreams.copy(conn.getInputStream(), fos);
					}
					try (InputStreamReader isr = new InputStreamReader(new FileInputStream(file.toFile()),
							StandardCharsets.UTF_8)) {
						return parseFunction.apply(conn, isr);
					}
				} catch (JsonMappingException jme) {
					throw new MarketplaceDriverFileException("Unable to read response for " + shopifyRequest.getMethod() + " to " + shopifyRequest.getEndpoint(), file, jme);
				} catch (IOException ioe) {
					throw new MarketplaceDriverFileException("Unable to read response for " + shopifyRequest.getMethod() + " to " + shopifyRequest.getEndpoint(), file, ioe);
				} finally {
					if (file != null) {
						file.release();
					}
				}
			}
			try {
				checkDeprecatedReason(Optional.empty(), conn, shopifyRequest);
				try (InputStreamReader isr = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
					return parseFunction.apply(conn, isr);
				}
			} catch (JsonMappingException jme) {
				throw new MarketplaceDriverFileException("Unable to read response for " + shopifyRequest.getMethod() + " to " + shopifyRequest.getEndpoint(), null, jme);
			} catch (IOException ioe) {
				throw new MarketplaceDriverFileException("Unable to read response for " + shopifyRequest.getMethod() + " to " + shopifyRequest.getEndpoint(), null, ioe);
			}
		} else {
			throw new ShopifyRestException(shopifyRequest, new SrHttpError(conn, reqHeaderFields, payload));
		}
	}

	/**
	 * The refreshed token is written back into the credential's extra info, so the next
	 * getShopifyOAuthToken reads the new token from it.
	 */
	private ShopifyOAuthResponse refreshOauthToken(Credential credential) {
		ShopifyOAuthResponse shopifyOAuthResponse = this.shopifyOAuthRestService.refreshToken(credential);
		String updatedCredentialExtraInfo = this.shopifyOAuthRestService.updateCredentialExtraInfo(credential, shopifyOAuthResponse);
		credential.setExtra_info(updatedCredentialExtraInfo);
		return shopifyOAuthResponse;
	}

	/**
	 * Warnings are logged once per endpoint. Every "products/..." endpoint shares the single key
	 * "products/", so it is reported only once. Any error while building the log entry is caught,
	 * so the request is never failed by this check.
	 */
	private void checkDeprecatedReason(Optional<DriverFile> file, HttpURLConnection conn, ShopifyRequest shopifyRequest) {
		String deprecated_reason = conn.getHeaderField("X-Shopify-API-Deprecated-Reason");
		String version_warning = conn.getHeaderField("X-Shopify-Api-Version-Warning");
		// cache it
		if (setDeprecated.contains(shopifyRequest.getEndpoint())) {
			// log only the first time
			return;
		}
		// The "inventory_items/" key is checked here, but the add below records the full endpoint
		// for these requests, so this early return never fires from entries this method adds
		// itself.
		if (shopifyRequest.getEndpoint().startsWith("products/") && setDeprecated.contains("products/")) {
			// log only once per class
			return;
		}
		if (shopifyRequest.getEndpoint().startsWith("inventory_items/") && setDeprecated.contains("inventory_items/")) {
			// log only once per class
			return;
		}

		try {

			if (!Strings.isNullOrEmpty(deprecated_reason) || !Strings.isNullOrEmpty(version_warning)) {
				StringBuilder sb = new StringBuilder();
				sb.append("request:\n");
				sb.append(new ObjectMapper().writeValueAsString(shopifyRequest));
				sb.append("\n\n");
				if (shopifyRequest.getParams() != null) {
					sb.append("parameters:\n");
					sb.append(new ObjectMapper().writeValueAsString(shopifyRequest.getParams().toString()));
					sb.append("\n\n");
				}
				sb.append("headers:\n");
				for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
					sb.append(e.getKey() + ":" + e.getValue() + "\n");
				}

				logger.warn("API Warning from Shopify [{}] [{}] [{}]\n[{}]", conn.getURL().toString(), deprecated_reason, version_warning, sb.toString());
				if (shopifyRequest.getEndpoint().startsWith("products/")) {
					setDeprecated.add("products/");
				} else {
					setDeprecated.add(shopifyRequest.getEndpoint());
				}

			}
		} catch (Exception e) {
			logger.error("Error during checkDeprecatedReason", e);
		}
	}

	protected FileStorage getTempFileStorage() {
		return new FileStorageTempImpl("ShopifyDriver");
	}

	private void calculateCallLimit(HttpURLConnection conn) {
		String callLimit = conn.getHeaderField("HTTP_X_SHOPIFY_SHOP_API_CALL_LIMIT");
		if (!Strings.isNullOrEmpty(callLimit)) {
			logger.trace("HTTP_X_SHOPIFY_SHOP_API_CALL_LIMIT is {}", callLimit);
		} else {
			callLimit = conn.getHeaderField("X-Shopify-Shop-Api-Call-Limit");
			logger.trace("X-Shopify-Shop-Api-Call-Limit is {}", callLimit);

		}
		// The delay is switched on by default, so a missing or malformed call-limit header means
		// the next call waits. It is cleared only when the header parses and usage is at least 5
		// below the maximum. For example, "34/40" keeps the delay, because 34 is not less than 35,
		// while "30/40" clears it.
		this.callDelay = true;
		if (Strings.isNullOrEmpty(callLimit)) {
			// no header returned by shopify, exit
			return;
		}
		try {
			if (callLimit.matches("^\\d*/\\d*$")) {
				List<String> l = Splitter.on("/").splitToList(callLimit);
				if (l.size() == 2) {
					Integer current = Integer.valueOf(l.get(0));
					Integer max = Integer.valueOf(l.get(1));
					if (current < (max - 5)) {
						this.callDelay = false;
					} else {
						logger.info("enabled callDelay cause callLimit {}", callLimit);
						this.callDelay = true;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception during calculateCallLimit for " + conn, e);
		}
	}

	/**
	 * Sleeps 2 seconds before each request while the last successful response showed the call
	 * limit near its maximum. An interrupt is logged and the request goes ahead.
	 */
	private void checkCallDelay() {
		if (this.callDelay) {
			try {
				logger.trace("wait 2 seconds for call delay");
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				logger.warn("Interrupted during wait for checkCallDelay", ie);
			}
		}
	}

	/**
	 *
	 * The token will be automatically added to the HTTP request.
	 *
	 * The request is executed once, without the retry loop: a Too Many Requests response raises ShopifyRetryException
	 * May raise ShopifyRestException if other error returned by Shopify
	 *
	 * @throws IOException occurs when a failure in sending http request to shopify
	 *
	 */
	public void requestScopeForFulfillment() throws ShopifyRestException, ShopifyDailyVariantLimitReachedException, ShopifyRetryException, IOException {
		JSONObject payload = new JSONObject();
		JSONArray scopes = new JSONArray();
		scopes.put("read_merchant_managed_fulfillment_orders");
		scopes.put("write_merchant_managed_fulfillment_orders");
		payload.put("requested_scopes", scopes);
		// This is a GET request that still carries a body. Because payload is non-null, the body
		// is written to the connection before the response is read.
		ShopifyRequest shopifyRequest = new ShopifyRequest(merchantId, "/admin", "/request_granular_access_scopes", null, payload, "GET");
		// A single attempt: 429 and 430 reach the caller as ShopifyRetryException instead of being
		// waited out.
		restWithNoRetry(shopifyRequest, (conn, isr) -> readResponseAsJSONObject(shopifyRequest, conn, isr));
	}

	public ObjectNode shop() throws ShopifyRestException, ShopifyDailyVariantLimitReachedException {
		String path = "/admin";
		String endpoint = "/shop";
		return rest(new ShopifyRequest(merchantId, path, endpoint, null, null, "GET"), ObjectNode.class);
	}

	public static class ListingsPaginatedResult {
		private final ShopifyRequest nextRequest;
		private final JSONArray mpListings;

		public ListingsPaginatedResult(ShopifyRequest nextRequest, JSONArray mpListings) {
			this.nextRequest = nextRequest;
			this.mpListings = mpListings;
		}

		public ShopifyRequest getNextRequest() {
			return nextRequest;
		}

		public JSONArray getMpListings() {
			return mpListings;
		}
	}

}

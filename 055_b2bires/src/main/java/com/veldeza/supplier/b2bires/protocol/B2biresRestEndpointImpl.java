/*
 * Talks to a supplier's REST web service over HTTPS with Basic authentication: it fetches the
 * channel list and per-channel catalogue CSVs, sends orders as JSON (type D with drop-shipping
 * data), and polls order status to update the supplier order head, its rows and courier tracking.
 * Catalogue downloads go through getWithCache, which stores each response in a file cache keyed by
 * service, username and channel, and can return an older copy when the rate limiter would make the
 * caller wait too long. Every HTTP call passes through execute, which serializes calls per
 * instance, and then executeOnInputStream, which makes up to eleven attempts and reads a
 * per-service deadline map. That map is filled from 429 replies, rate-limit headers and connection
 * failures. Status replies are mapped to row and head statuses first, then a courier-specific
 * TrackingHandler completes the tracking fields.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.io.CharStreams;
import com.veldeza.common.CommonCore;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.b2bires.OrderHeadSupplierB2BiresDriverInfo;
import com.veldeza.supplier.b2bires.origin.AltreInfo;
import com.veldeza.supplier.b2bires.origin.ArticoliDispo;
import com.veldeza.supplier.b2bires.origin.B2biresCsvRowConverter;
import com.veldeza.supplier.b2bires.protocol.enums.B2BiresOrderStatusEnum;
import com.veldeza.supplier.origin.OriginUnauthorizedException;
import com.veldeza.supplier.origin.cache.CacheItem;
import com.veldeza.supplier.origin.cache.CacheService;
import com.veldeza.supplier.origin.cache.CacheServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no open connections between calls. The state that outlives a call is the limiter map and
 * the file cache, and every thread using the instance shares both.
 */
@SuppressWarnings("deprecation")
public class B2biresRestEndpointImpl implements B2biresProtocol {
	private static final Logger logger = LoggerFactory.getLogger(B2biresRestEndpointImpl.class);

	/**
	 * Shared Jackson mapper; registering JavaTimeModule lets it read and write java.time types in
	 * order payloads and status replies.
	 */
	private final ObjectMapper om;
	/**
	 * Per-service earliest moment at which the next request may start. getLimiterDeadline creates
	 * missing entries as 'now', which means no wait. putLimiterDeadline only ever moves an entry
	 * later, and checkLimiter sleeps until the stored moment.
	 */
	private final ConcurrentMap<B2biresService, LocalDateTime> limiterMap = new ConcurrentHashMap<>();
	/**
	 * Used both for the Basic credentials and inside every cache key, so cached catalogue files
	 * are kept per account.
	 */
	private final String username;
	private final String password;
	/**
	 * File-backed cache of raw catalogue responses. getWithCache and getFromCache read it, and
	 * getWithCache writes to it while a download streams in.
	 */
	private final CacheService cacheService;
	private boolean debugMode = false;
	private final String wsHost = "https://cws.b2bires.com";
	private final String wsContextName = "CWSWeb";
	private static final String wsContextVersion = "V7";
	/**
	 * Client-wide default timeouts in milliseconds: 60 s to connect and to obtain a connection,
	 * and 900 s (15 minutes) of socket inactivity. execute also attaches a per-request config of
	 * its own.
	 */
	private int connectTimeout =  60_000;
	private int connectionRequestTimeout =  60_000;
	private int socketTimeout =  900_000;
	private final String redirectUrl = "https://app.company.example/company_ws/webhook-b2bires";

	/**
	 * Builds the file cache on the company data folder; debug mode stays off.
	 */
	public B2biresRestEndpointImpl(String username, String password, CompanyDataFolder companyDataFolder) {
		this(username, password, new CacheServiceImpl(companyDataFolder));
	}

	/**
	 * Same as the three-argument data-folder form; a null debugMode counts as false.
	 */
	public B2biresRestEndpointImpl(String username, String password, CompanyDataFolder companyDataFolder, Boolean debugMode) {
		this(username, password, new CacheServiceImpl(companyDataFolder));
		this.debugMode = Boolean.TRUE.equals(debugMode);
	}

	/**
	 * Each Preconditions pair rejects null with NullPointerException and the empty string with
	 * IllegalArgumentException, for both username and password.
	 */
	public B2biresRestEndpointImpl(String username, String password, CacheService cacheService) {
		om = new ObjectMapper();
		om.registerModule(new JavaTimeModule());
		this.username = Preconditions.checkNotNull(username);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
		this.password = Preconditions.checkNotNull(password);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(password));
		this.cacheService = cacheService;
	}

	/**
	 * Takes effect from the next execute call, because the RequestConfig is rebuilt on every call.
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Joins host, context name, service version and endpoint, then appends each path parameter as
	 * a segment of its own. Example: articoli_dispo with ["5"] gives
	 * <host>/CWSWeb/V7/Articoli/dispo/csv/5; a null or empty list adds nothing.
	 */
	private String buildUrl(B2biresService service, List<String> pathParams) {
		String url = wsHost + "/" + wsContextName + "/" + service.getVersion() + service.getEndPoint();
		if (CollectionUtils.isNotEmpty(pathParams)) {
			for (String p : pathParams) {
				url += "/" + p;
			}
		}
		return url;
	}

	/**
	 * Picks the request class from the service's HTTP method string. Only "GET" and "POST" produce
	 * a request; any other value yields null.
	 */
	private HttpRequestBase buildRequest(B2biresService service, List<String> pathParams) {
		String url = buildUrl(service, pathParams);
		
		switch (service.getHttpMethod()) {
		case "GET":
			return new HttpGet(url);
		case "POST":
			return new HttpPost(url);
		default:
			return null;
		}

	}

	/**
	 * Returns the raw response body of the ping service; isOK compares it with the expected pong
	 * text.
	 */
	public String ping() {
		return execute(B2biresService.ping, (httpEntity) -> {
			try (InputStream is = httpEntity.getContent()) {
				return CharStreams.toString(new InputStreamReader(is));
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}, null);
	}

	/**
	 * The channel list is a JSON array of integers, read straight from the response stream.
	 */
	@Override
	public List<Integer> getChannels() {
		return execute(B2biresService.canali, (httpEntity) -> {
			try (InputStream is = httpEntity.getContent()) {
				List<Integer> res = om.readValue(is, new TypeReference<List<Integer>>() {
				});
				return res;
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}, null);
	}

	@Override
	public Map<String, ArticoliDispo> getArticoliDispo(Integer canale) {
		B2biresService serviceName = B2biresService.articoli_dispo;
		// The converter opens the stream lazily through the supplier, so the same function works
		// on a cache file or on the live response body. try-with-resources closes the stream once
		// the map is built.
		MarketplaceDriver.CheckedFunction<Supplier<InputStream>, Map<String, ArticoliDispo>, IOException> toRes = streamSupplier -> {
			try (InputStream is = streamSupplier.get()) {
				return B2biresCsvRowConverter.translateArticoliDispo(is, canale.toString());
			}
		};
		int maxSecondsToWait = 60;//only used when an older cached copy can be returned instead of waiting
		return getWithCache(serviceName, canale, Duration.ofMinutes(50), toRes, maxSecondsToWait, buildRequest(B2biresService.articoli_dispo, Arrays.asList(canale.toString())));
	}

	@Override
	public Map<String, AltreInfo> getArticoliAltreInfo(Integer canale) {
		B2biresService serviceName = B2biresService.articoli_altreinfo;
		MarketplaceDriver.CheckedFunction<Supplier<InputStream>, Map<String, AltreInfo>, IOException> toRes = (streamSupplier) -> {
			try (InputStream is = streamSupplier.get()) {
				return B2biresCsvRowConverter.translateAltreInfo(is, canale.toString());
			}
		};
		int maxSecondsToWait = 300;//probably we have enough time managing all rows if we can wait at least 5 minutes (that is the timeout of this rest call so it will be a failure)
		return getWithCache(serviceName, canale, Duration.ofHours(23), toRes, maxSecondsToWait, buildRequest(B2biresService.articoli_altreinfo, Arrays.asList(canale.toString())));
	}
	@Override
	public Map<String, AltreInfo> getArticoliAltreInfoFromCache(Integer canale) {
		B2biresService serviceName = B2biresService.articoli_altreinfo;
		MarketplaceDriver.CheckedFunction<Supplier<InputStream>, Map<String, AltreInfo>, IOException> toRes = (streamSupplier) -> {
			try (InputStream is = streamSupplier.get()) {
				return B2biresCsvRowConverter.translateAltreInfo(is, canale.toString());
			}
		};
		int maxSecondsToWait = 300;
		return getFromCache(serviceName, canale, toRes);
	}

	/**
	 * Parses the cache item for service, username and channel without any expiry check. A read
	 * failure is logged and rethrown as UncheckedIOException, and the item stays in the cache,
	 * unlike in getWithCache.
	 */
	private <T> T getFromCache(B2biresService serviceName, Integer canale, MarketplaceDriver.CheckedFunction<Supplier<InputStream>, T, IOException> toRes) {
		logger.info("START - getFromCache for {} {}", serviceName, canale);
		// Key format is service_username_channel, e.g. articoli_altreinfo_<username>_7.
		// getWithCache builds the same string, so both methods see the same entries.
		String cacheKey = serviceName.name() + "_" + username + "_" + canale;
		Optional<CacheItem> cacheItemOpt = cacheService.getCacheItem(cacheKey);
		if (!cacheItemOpt.isPresent()) {
			return null;
		}
		try {
			Optional<CacheItem> cacheItemOptCopy = cacheItemOpt;
			T res = toRes.apply(() -> cacheItemOptCopy.get().getFilePath().getInputStream().get());
			logger.info("END - getWithCache for {} {} loaded cache file {}", serviceName, canale, cacheItemOpt.get().getFilePath());
			return res;
		} catch (IOException ioe) {
			logger.warn("Unable to read cache file for {} {} {}", serviceName, canale, cacheItemOpt.get().getFilePath(), ioe);
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * Cache-first fetch. Steps: reuse an unexpired cache file; on a read or parse failure, delete
	 * it and treat the cache as absent. Otherwise call the service, copy the body into a new cache
	 * file and parse from that file. If copy-and-parse fails, call again and parse the live
	 * stream. If waiting is refused while an older copy exists, parse that copy. The second call
	 * reuses the same request object.
	 */
	private <T> T getWithCache(B2biresService serviceName, Integer canale, Duration cacheDuration, MarketplaceDriver.CheckedFunction<Supplier<InputStream>, T, IOException> toRes, int maxSecondsToWait, HttpRequestBase request) {
		logger.info("START - getWithCache for {} {} with cacheDuration {}", serviceName, canale, cacheDuration);
		String cacheKey = serviceName.name() + "_" + username + "_" + canale;
		Optional<CacheItem> cacheItemOpt = cacheService.getCacheItem(cacheKey);
		// Needs both presence and an age below cacheDuration. An expired item stays in
		// cacheItemOpt so it can serve as the fallback further down.
		if (cacheItemOpt.isPresent() && !cacheItemOpt.get().isExpired(cacheDuration)) {//valid cache
			try {
				// cacheItemOpt is reassigned below when the cache turns out unreadable, so the
				// lambda captures this effectively final copy instead.
				Optional<CacheItem> cacheItemOptCopy = cacheItemOpt;
				T res = toRes.apply(() -> cacheItemOptCopy.get().getFilePath().getInputStream().get());
				logger.info("END - getWithCache for {} {} loaded cache file {}", serviceName, canale, cacheItemOpt.get().getFilePath());
				return res;
			} catch (IOException | RuntimeException re) {
				logger.warn("Unable to read cache file for {} {} {}", serviceName, canale, cacheItemOpt.get().getFilePath(), re);
				try {
					cacheService.remove(cacheItemOpt.get());
				} catch (Exception e) {
					logger.warn("Unable to remove cacheItem for {}", cacheKey);
				}
				cacheItemOpt = Optional.empty();
			}
		}
		//if we are here we have no cache or we are managing an error during cache read, we need to call the rest api
		Optional<CacheItem> optCacheItem = cacheItemOpt;
		// Decides whether a pending wait is acceptable. With no usable cache the caller waits
		// however long it takes. With an older copy the wait is accepted only below
		// maxSecondsToWait. Example with 300: a 299 s wait is sat out, while 300 s raises
		// B2biresTimoutException and the stale copy is returned.
		Function<Long, Boolean> waitSecondsOrThrowTimeout = (secondsToWait) -> {
			if (!optCacheItem.isPresent()) {//if we have no cache
				return true;
			} else {//if we have cache
				if (secondsToWait < maxSecondsToWait) {//if we have time to load all elements
					return true;
				} else {//if we have no time to load all elements
					return false;
				}
			}
		};
		try {
			logger.debug("execute request for {} {}", serviceName, canale);
			T executed;
			try {
				// The body is first written to a new cache item and then parsed by reopening its
				// file, so the whole response is stored before parsing starts.
				executed = execute(serviceName, request, (httpEntity) -> {
					try (InputStream isHttpEntity = httpEntity.getContent()) {
						logger.trace("For {} {} insert content on cache", serviceName, canale);
						CacheItem cacheItem1 = cacheService.putCacheItem(cacheKey, isHttpEntity);
						logger.info("For {} {} inserted content on cache file {}", serviceName, canale, cacheItem1.getFilePath());
						try {
							return toRes.apply(() -> cacheItem1.getFilePath().getInputStream().get());
						} catch (RuntimeException re1) {
							logger.warn("error during toRes for {} {}. We will invalidate cache {}", serviceName, canale, cacheItem1);
							try {
								//we cannot support a cacheItem that fails when we try to use it... we remove it (if it is still referred by the caller we must do a new call anyway)
								cacheService.remove(cacheItem1);
							} catch (RuntimeException rre) {
								logger.error("error during removing cacheItem {}", cacheItem1, rre);
							}
							// Rethrown so the outer catch repeats the request without the cache.
							throw re1;
						}
					} catch (IOException ioe1) {
						// An IOException from the body stream is wrapped so the outer catch treats
						// it like a parse failure.
						throw new RuntimeException(ioe1);
					}
				}, waitSecondsOrThrowTimeout);
			} catch (RuntimeException outerRe) {
				// The second attempt parses the live response directly. A RuntimeException here
				// reaches the caller, while a B2biresTimoutException goes to the cache fallback
				// below.
				logger.warn("error during copy of stream to cache and then processing it.... we will try to bypass the cache", outerRe);
				executed = execute(serviceName, request, (httpEntity) -> {
					try (InputStream isHttpEntity = httpEntity.getContent()) {
						return toRes.apply(() -> isHttpEntity);
					} catch (IOException ioe1) {
						throw new RuntimeException(ioe1);
					}
				}, waitSecondsOrThrowTimeout);
			}
			T res = executed;
			// The anonymous object delays formatting until the logger prints it. For maps and
			// collections it reports only a size, e.g. "map of size 1200", instead of every entry.
			logger.info("END - getWithCache for {} {} with result {}", serviceName, canale, new Object() {
				@Override
				public String toString() {
					if (res == null) {
						return "null";
					}
					if (res instanceof Map) {
						return "map of size " + ((Map) res).size();
					}
					if (res instanceof Collection) {
						return "collection of size " + ((Collection) res).size();
					}
					return res.toString();
				}
			});
			return res;
		} catch (B2biresTimoutException e) {
			// Reached when a wait was refused or connect timeouts used up every attempt. Without a
			// cached copy there is nothing to fall back to. With one, its content is returned
			// whatever its age.
			logger.info("For {} {} getting a B2biresTimoutException caused by {}", serviceName, canale, e.getMessage());
			if (!optCacheItem.isPresent()) {
				throw new IllegalStateException();
			}
			//then reuse it
			CacheItem cacheItem = optCacheItem.get();
			try {
				return toRes.apply(() -> cacheItem.getFilePath().getInputStream().get());
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
	}

	/**
	 * Streams the full article CSV of a channel to the caller's function, with the same 23-hour
	 * cache and 300 s wait limit as altreinfo. The stream is closed as soon as the function
	 * returns, so the function must consume what it needs first. On fallback the function may
	 * receive an older file.
	 */
	@Override
	public <T> T onGetArticoli(Integer canale, Function<InputStream, T> function) {
		B2biresService serviceName = B2biresService.articoli;
		MarketplaceDriver.CheckedFunction<Supplier<InputStream>, T, IOException> toRes = (supplier) -> {
			try (InputStream is = supplier.get()) {
				return function.apply(is);
			}
		};
		int maxSecondsToWait = 300;//probably we have enough time managing all rows if we can wait at least 5 minutes (that is the timeout of this rest call so it will be a failure)
		return getWithCache(serviceName, canale, Duration.ofHours(23), toRes, maxSecondsToWait, buildRequest(B2biresService.articoli, Arrays.asList(canale.toString())));	
	}

	/**
	 * Builds a fresh context each call. The account credentials apply to any scope, and a
	 * BasicScheme cached for the service host on port 443 makes the client send the Basic header
	 * on the first request instead of waiting for a 401 challenge.
	 */
	private HttpClientContext getAuthContext() {
		HttpHost targetHost = new HttpHost("cws.b2bires.com", 443, "https");
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		AuthCache authCache = new BasicAuthCache();
		authCache.put(targetHost, new BasicScheme());
		HttpClientContext context =  HttpClientContext.create();
		context.setCredentialsProvider(credsProvider);
		context.setAuthCache(authCache);
		return context;
	}

	/**
	 * Form for calls built from a service and path parameters, synchronized on the instance. The
	 * accept-all wait policy means limiter waits are always sat out. A B2biresTimoutException can
	 * therefore only come from exhausted connect timeouts, and it is turned into a
	 * RuntimeException.
	 */
	protected synchronized <T> T execute(B2biresService service, Function<HttpEntity, T> consumer, List<String> pathParams) {
		try {
			HttpRequestBase request = buildRequest(service, pathParams);
			return execute(service, request, consumer, ex -> true);
		} catch (B2biresTimoutException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Same as above for a request built by the caller, such as a POST carrying a JSON entity.
	 */
	protected synchronized <T> T execute(B2biresService service, HttpRequestBase request, Function<HttpEntity, T> consumer) {
		try {
			return execute(service, request, consumer, ex -> true);
		} catch (B2biresTimoutException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Core call. The instance lock is held for the whole call, including retries and limiter
	 * sleeps, so concurrent callers of one endpoint object queue behind each other. An HttpClient
	 * is built and closed on every call. IO failures that escape the retry loop surface as
	 * RuntimeException.
	 */
	protected synchronized <T> T execute(B2biresService service, HttpRequestBase request, Function<HttpEntity, T> consumer, Function<Long, Boolean> waitSecondsOrThrowTimeout) throws B2biresTimoutException {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectionRequestTimeout)
				.setSocketTimeout(socketTimeout)
				.build();
		try (
				CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()
				) {
			// Each request also carries its own config: 5 s to connect and 5 minutes of socket
			// inactivity.
			RequestConfig.Builder configBuilder = RequestConfig.custom();
			int fiveSecondsMs = 5000;
			configBuilder.setConnectTimeout(fiveSecondsMs);
			int fiveMinutesMs = 300000;
			configBuilder.setSocketTimeout(fiveMinutesMs);
			request.setConfig(configBuilder.build());
			return executeOnInputStream(service, httpclient, request, consumer, waitSecondsOrThrowTimeout);
		} catch (ClientProtocolException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Retry loop of up to eleven attempts, since retry values 0 through 10 enter the loop. Connect
	 * timeouts, unknown hosts and refused connections push the service deadline 10 s ahead and
	 * retry. A 429 either sets the server's Retry-After deadline and retries, or throws
	 * B2biresTimoutException when the wait policy refuses. Any other RuntimeException, non-200
	 * statuses included, is wrapped and thrown at once.
	 */
	protected <T> T executeOnInputStream(B2biresService serviceName, CloseableHttpClient httpclient, HttpRequestBase request, Function<HttpEntity, T> consumer, Function<Long, Boolean> waitSecondsOrThrowTimeout) throws B2biresTimoutException {
		int retry = 0;
		Exception lastException = null;
		while (retry <= 10) {
			try {
				retry++;
				logger.info("executing rest call for service {} and url {} try {}", serviceName, request.getURI(), retry);
				// Sleeps here when an earlier failure or a 429 set a deadline. A
				// B2biresTimoutException from this check is not caught below and ends the loop at
				// once.
				checkLimiter(serviceName, waitSecondsOrThrowTimeout);
				T res = executeOnInputStream_noRetry(serviceName, httpclient, request, consumer);
				logger.info("executed rest call for service {} and url {} try {}", serviceName, request.getURI(), retry);
				return res;
			} catch (ConnectTimeoutException cte) {
				logger.warn("connect timeout exception for rest call for service {} and url {} try {}", serviceName, request.getURI(), retry, cte);
				lastException = new B2biresTimoutException(cte);
				// With checkLimiter's 2 s margin, the next attempt starts about 12 s later.
				putLimiterDeadline(serviceName, LocalDateTime.now().plusSeconds(10));
			} catch (UnknownHostException uhe) {
				logger.warn("unknown host exception for rest call for service {} and url {} try {}", serviceName, request.getURI(), retry, uhe);
				lastException = uhe;
				putLimiterDeadline(serviceName, LocalDateTime.now().plusSeconds(10));
			} catch (HttpHostConnectException hhce) {
				logger.warn("http host connect exception for rest call for service {} and url {} try {}", serviceName, request.getURI(), retry, hhce);
				lastException = hhce;
				putLimiterDeadline(serviceName, LocalDateTime.now().plusSeconds(10));
			} catch (B2birsTooManyRequestException sre) {
				logger.info("executed rest call for service {} and url {} try {} with too many request with deadline at {}", serviceName, request.getURI(), retry, sre.getLimiterDeadline());
				// The policy is given the server's requested wait. Example: Retry-After 120 with a
				// cached copy limited to 60 s is refused, and the caller falls back to that copy.
				Boolean wait = waitSecondsOrThrowTimeout.apply(sre.getRetryAfterAsSeconds());
				if (wait) {
					putLimiterDeadline(serviceName, sre.getLimiterDeadline());
				} else {
					logger.warn("for rest call for service {} and url {} try {} cannot wait {} seconds. Throwing B2biresTimoutException", serviceName, request.getURI(), retry, sre.getRetryAfterAsSeconds());
					throw new B2biresTimoutException(sre);
				}
			} catch (OriginUnauthorizedException e) {
				// Caught before the generic RuntimeException handler so the 401 details reach the
				// caller unwrapped.
				throw e;
			} catch (RuntimeException ioe) {
				logger.warn("error during rest call for service {} and url {} try {} at retry", serviceName, request.getURI(), retry, ioe);
				throw new RuntimeException("error during " + serviceName + ": " + request.getURI(), ioe);
			}
		}
		// After the loop, the most recent connection failure decides what is thrown. A connect
		// timeout stays a B2biresTimoutException so getWithCache can fall back to its cache. A
		// null lastException means every attempt ended in an accepted 429. Anything else is
		// wrapped together with its cause.
		if (lastException instanceof B2biresTimoutException) {
			throw (B2biresTimoutException) lastException;
		}
		if (lastException == null) {
			throw new RuntimeException("unable to do b2bires call for 429 Too Many Request after " + retry + " retries");
		}
		throw new RuntimeException("unable to do b2bires call after " + retry + " retries", lastException);
	}

	/**
	 * Only ever extends a deadline. Example: stored 10:00:30 and new 10:00:10 keep 10:00:30, while
	 * a new 10:00:45 replaces it.
	 */
	private void putLimiterDeadline(B2biresService serviceName, LocalDateTime limiterDeadline) {
		LocalDateTime currentLimiterDeadline = getLimiterDeadline(serviceName);
		if (currentLimiterDeadline.isAfter(limiterDeadline)) {
			return;
		} else {
			limiterMap.put(serviceName, limiterDeadline);
		}
	}

	/**
	 * A service with no entry gets 'now', meaning no wait; the entry is stored so later calls find
	 * it.
	 */
	private LocalDateTime getLimiterDeadline(B2biresService serviceName) {

		return limiterMap.computeIfAbsent(serviceName, key -> LocalDateTime.now());
	}

	/**
	 * Inside the per-service lock, asks the wait policy about the whole-second wait before
	 * sleeping. Example: a deadline 3.5 s ahead gives secondsToWait 3 and millisecondsToWait 3500.
	 * The thread sleeps 5500 ms, rereads the deadline and leaves once it has passed. A deadline
	 * already in the past gives a negative wait and no sleep. The policy is asked only once, so a
	 * deadline extended during the sleep is waited out too.
	 */
	private void checkLimiter(B2biresService serviceName, Function<Long, Boolean> waitSecondsOrThrowTimeout) throws B2biresTimoutException {
		synchronized (serviceName) {//esseno service specific la sincronizzazione tra i thread dovrebbe funzionare bene anche se è presente un synch(this) in un altro methodo chiamato salvo che non siano nested
			LocalDateTime limiterDeadline = getLimiterDeadline(serviceName);
			LocalDateTime now = LocalDateTime.now();
			long secondsToWait = ChronoUnit.SECONDS.between(now, limiterDeadline);
			Boolean wait = waitSecondsOrThrowTimeout.apply(secondsToWait);
			if (!wait) {
				throw new B2biresTimoutException("checkLimiter of " + secondsToWait);
			}
			long millisecondsToWait = ChronoUnit.MILLIS.between(now, limiterDeadline);
			while (millisecondsToWait > 0) {//do it again... may be the limiterDeadline has been modified by another thread.... and we can resync on the right time
				try {
					logger.info("wait {} s for service {}", secondsToWait, serviceName);
					Thread.sleep(millisecondsToWait + 2000);
				} catch (InterruptedException ie) {
					logger.warn("interruption during limiter wait for " + serviceName);
					//we have been interrupt but we try to wait again.
				}
				limiterDeadline = getLimiterDeadline(serviceName);
				now = LocalDateTime.now();
				secondsToWait = ChronoUnit.SECONDS.between(now, limiterDeadline);
				millisecondsToWait = ChronoUnit.MILLIS.between(now, limiterDeadline);
			}
		}
	}

	/**
	 * One attempt. The null-entity check comes before any status check. A 429 becomes
	 * B2birsTooManyRequestException carrying the Retry-After value. A 401 becomes
	 * OriginUnauthorizedException with the full response captured. Other non-200 statuses become
	 * IllegalStateException, with the body text when it is not blank. A 200 is handed to the
	 * consumer.
	 */
	protected <T> T executeOnInputStream_noRetry(B2biresService serviceName, CloseableHttpClient httpclient, HttpRequestBase request, Function<HttpEntity, T> consumer) throws B2birsTooManyRequestException, ConnectTimeoutException, UnknownHostException, HttpHostConnectException {
		try {
			try (CloseableHttpResponse response = httpclient.execute(request, getAuthContext())) {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					throw new IllegalStateException("b2bires for " + serviceName + " return no response");
				}
				if (response.getStatusLine().getStatusCode() == 429) {
					Header retryAfterHeader = response.getFirstHeader("Retry-After");
					logger.info("429 too many request for service {} with url {} with retry-after of {}", serviceName, request.getURI(), retryAfterHeader.getValue());
					throw new B2birsTooManyRequestException("429 Too Many Requests for " + serviceName + ": " + request.getURI().getPath(), retryAfterHeader.getValue());
				}
				
				// Runs for every response except a 429, so even a 401 or a 500 updates the limiter
				// from its remaining-count header.
				checkRateLimitRemaining(serviceName, response);
				
				if (response.getStatusLine().getStatusCode() != 200) {
					if (response.getStatusLine().getStatusCode() == 401) {
						String message = String.format("401 Unauthorized for B2bires for service %s and username %s", serviceName, username);
						throw new OriginUnauthorizedException(message, buildSrHttpError(request, response));
					} else {
						try (InputStream is = response.getEntity().getContent()) {
							String resultAsString = CharStreams.toString(new InputStreamReader(is));
							throw new IllegalStateException("b2bires for " + serviceName + " returned " + response.getStatusLine().getStatusCode() + (!StringUtils.isAllBlank(resultAsString) ? (" with message: " + resultAsString) : ""));
						} catch (IOException ioe) {
							logger.warn("error reading error stream for " + serviceName + ": " + request.getURI(), ioe);
							throw new IllegalStateException("b2bires for " + serviceName + " returned " + response.getStatusLine().getStatusCode() + " with message: N/A cause " + ioe.getMessage());
						}
					}
				}

				// The response, and with it the entity stream, is closed right after the consumer
				// returns, so the consumer must finish reading inside this call.
				return consumer.apply(response.getEntity());
			}
		} catch (ConnectTimeoutException e) {
			// These three IOException subclasses are rethrown unchanged so the retry loop can tell
			// them apart. They must be caught before IOException; any other IO failure becomes
			// RuntimeException and ends the retries.
			throw e;
		} catch (UnknownHostException e) {
			throw e;
		} catch (HttpHostConnectException e) {
			throw e;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Snapshot of a failed exchange for OriginUnauthorizedException: URL, method, status code and
     * reason phrase, and response headers grouped by name, with repeated headers keeping every
     * value in order. The body is read as UTF-8, or replaced by a note with the stack trace when
     * it cannot be read.
     */
    private SrHttpError buildSrHttpError(HttpRequestBase requestBase, CloseableHttpResponse httpResponse) {
        String url = requestBase.getURI().toString();
        String requestMethod = requestBase.getMethod();

        int responseCode = httpResponse.getStatusLine().getStatusCode();
        String responseMessage = httpResponse.getStatusLine().getReasonPhrase();

        //build headers
        Map<String, List<String>> headerFields = new HashMap<>();
        for (Header header : httpResponse.getAllHeaders()) {
            List<String> values = headerFields.computeIfAbsent(header.getName(), (k) -> new ArrayList<>());
            values.add(header.getValue());
        }

        //load error body
        String response;
        try (InputStream is = httpResponse.getEntity().getContent()) {
        	System.out.println(httpResponse.getEntity().getContentEncoding());
            response = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
        } catch (IOException e) {
            logger.error("error during read of error stream", e);
            response = "Unable to load response cause " + e.getMessage() + ": " + Throwables.getStackTraceAsString(e);
        }

        return new SrHttpError(url, requestMethod, responseCode, responseMessage, headerFields, response);
    }
    
    /**
     * A missing, empty or non-numeric header leaves the limiter untouched.
     */
    private void checkRateLimitRemaining(B2biresService serviceName, CloseableHttpResponse response) {
    	Header rateLimitRemainingHeader = response.getFirstHeader("X-Rate-Limit-Remaining");
    	if (rateLimitRemainingHeader == null) {
    		return;
    	}
    	if (Strings.isNullOrEmpty(rateLimitRemainingHeader.getValue())) {
    		return;
    	}
    	try {
        	Integer rateLimitRemaining = Integer.valueOf(rateLimitRemainingHeader.getValue());
    		logger.info("for {} rateLimit at {}", serviceName, rateLimitRemaining);
	    	// The header counts the requests left in the window: only an exhausted budget (0 or
	    	// less) holds the next call off, for 1 s; a 429 that follows brings its own Retry-After.
	    	if (rateLimitRemaining <= 0) {
	    		putLimiterDeadline(serviceName, LocalDateTime.now().plus(1, ChronoUnit.SECONDS));
	    	}
    	} catch (NumberFormatException e) {
    		//nothing to do here
    	}
    }

	@Override
	public boolean init() throws Exception {
		return true;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public boolean isOK() {

		String ret = ping();
		return (ret.compareToIgnoreCase("pong (user="+username+")") == 0);
	}

	@Override
	public void renameOrderEvasions(Map<String, JSONArray> evasions) throws Exception {

	}

	/**
	 * Maps a supplier order bundle to the JSON order. Each order gets a new random transId, the
	 * channel from the first row's warehouse, the supplier head id as number, and one article per
	 * row with SKU and quantity. Type "D" also validates the buyer address and adds drop-shipping
	 * data; other types are sent without it. Invalid input raises B2biresProtocolException before
	 * anything is sent.
	 */
	private B2BiresOrder buildB2BiresOrder(OrderBundleSupplier ob, String tipo, String customerCode, String defaultCourierCode, Map<String, String> couriersMap) throws Exception {
		B2BiresOrder order = new B2BiresOrder();
		order.setTransId(UUID.randomUUID().toString());

		// An empty row list and a non-numeric warehouse both land in this catch. The whole order
		// uses the first row's channel, e.g. warehouse "12" gives channel 12.
		try {
			order.setCanale(Integer.valueOf(ob.getOrder_rows_supplier().get(0).getWarehouse()));
		} catch (Exception e) {
			throw new B2biresProtocolException(B2biresProtocolException.Code.SEND_ORDER, B2biresProtocolException.Context.B2BiresApi,
                    "Warehouse field in order row must be a valid number", e);
		}

		order.setNumero(ob.getOrder_head_supplier().getId().toString());

		List<B2BiresOrdineArticolo> orderRows = new ArrayList<>();
		for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
			B2BiresOrdineArticolo row = new B2BiresOrdineArticolo();
			row.setCodice(orSupplier.getSku());
			row.setQta(orSupplier.getQuantity());
			orderRows.add(row);
		}
		order.setArticoli(orderRows);

		// Only drop-shipping orders need a courier and a full address.
		if (tipo.equals("D")) {

            // CORRIERE
            String courier = defaultCourierCode;
            // The system-level default courier wins; the order's own courier code is used only
            // when that default is blank. The chosen code must be a key of couriersMap, whose
            // value is the code sent to the service.
            if (StringUtils.isBlank(courier)) courier = ob.getOrder_head().getCourier_code();

            if (!couriersMap.containsKey(courier)) {
                throw new B2biresProtocolException(B2biresProtocolException.Code.SEND_ORDER, B2biresProtocolException.Context.B2BiresApi,
                        "Missing or invalid courier code: " + courier + " (Supported couriers: " + String.join(",", couriersMap.keySet()) + ")");
            }

            // ALTRI CAMPI (SOSTITUISCO ANCHE & CON E. E SE MANCANO DATI BLOCCO TUTTO)
            String sProvince = (!ob.getOrder_head().getBuyer_province_dd().equals("") ? ob.getOrder_head().getBuyer_province_dd() : ob.getOrder_head().getBuyer_province());
            // Each address field prefers its non-empty _dd variant over the plain buyer field,
            // e.g. an empty buyer_zip_dd falls back to buyer_zip.
            String sCap = (!ob.getOrder_head().getBuyer_zip_dd().equals("") ? ob.getOrder_head().getBuyer_zip_dd() : ob.getOrder_head().getBuyer_zip());
            String sCity = (!ob.getOrder_head().getBuyer_city_dd().equals("") ? ob.getOrder_head().getBuyer_city_dd() : ob.getOrder_head().getBuyer_city());
            String sAddress = (!ob.getOrder_head().getBuyer_address1_dd().equals("") ? ob.getOrder_head().getBuyer_address1_dd() : ob.getOrder_head().getBuyer_address1());
            // The second address line is appended after a comma only when it differs from the
            // first line, and the _dd pair is tried first. Example: "Via Roma 1" and "Scala B"
            // give "Via Roma 1, Scala B".
            if (!ob.getOrder_head().getBuyer_address2_dd().equals("") && !ob.getOrder_head().getBuyer_address2_dd().equals(ob.getOrder_head().getBuyer_address1_dd())) {
                sAddress = sAddress + (sAddress.equals("") ? "" : ", ") + ob.getOrder_head().getBuyer_address2_dd();
            } else if (!ob.getOrder_head().getBuyer_address2().equals("") && !ob.getOrder_head().getBuyer_address2().equals(ob.getOrder_head().getBuyer_address1())) {
                sAddress = sAddress + (sAddress.equals("") ? "" : ", ") + ob.getOrder_head().getBuyer_address2();
            }
            String sName = (!ob.getOrder_head().getBuyer_name_dd().equals("") ? ob.getOrder_head().getBuyer_name_dd() : ob.getOrder_head().getBuyer_name());
            String sCountry = (!ob.getOrder_head().getBuyer_country_dd().equals("") ? ob.getOrder_head().getBuyer_country_dd() : ob.getOrder_head().getBuyer_country());
            // Ampersands in the name become "e".
            sName = sName.replace("&", "e");

            // Province is mandatory only when the country reads as Italy in one of four spellings,
            // compared ignoring case. Elsewhere a blank province is allowed.
            boolean failOnEmptyProv = (sCountry.equalsIgnoreCase("IT") || sCountry.equalsIgnoreCase("ITA") || sCountry.equalsIgnoreCase("Italy") || sCountry.equalsIgnoreCase("Italia")) && StringUtils.isBlank(sProvince);

            String driverCourierCode = couriersMap.get(courier);

            // Any missing field stops the order before a request is made.
            if (failOnEmptyProv || sCap.equals("") || sCity.equals("") || sAddress.equals("") || sName.equals("") || sCountry.equals("")) {
                throw new B2biresProtocolException(B2biresProtocolException.Code.SEND_ORDER, B2biresProtocolException.Context.B2BiresApi,
                        "Missing data. These buyer fields must be supplied: name, address, city, zip, country, province");
            }

			B2BiresOrdineDropShipping dropShipping = new B2BiresOrdineDropShipping();
			dropShipping.setNome(sName);
			// An address longer than 100 characters is replaced by its first 99 characters, e.g.
			// 120 characters become 99.
			dropShipping.setIndirizzo((sAddress.length() > 100 ? sAddress.substring(0, 99) : sAddress));
			dropShipping.setCitta(sCity);
			dropShipping.setCap(sCap);
			dropShipping.setProvincia(sProvince);
			dropShipping.setNazione(sCountry);
            dropShipping.setTelefono(!ob.getOrder_head().getBuyer_phone_dd().equals("") ? ob.getOrder_head().getBuyer_phone_dd() : ob.getOrder_head().getBuyer_phone());
            dropShipping.setCellulare(!ob.getOrder_head().getBuyer_mobile_dd().equals("") ? ob.getOrder_head().getBuyer_mobile_dd() : ob.getOrder_head().getBuyer_mobile());
            dropShipping.setCorriere(driverCourierCode);
            dropShipping.setRifNumero(ob.getOrder_head().getId());
            dropShipping.setRifTesto(ob.getOrder_head().getCode());

            // The customer code goes into the logo field.
            dropShipping.setLogo(customerCode);

			// A blank province reaches this point only for a non-Italian country.
			if (StringUtils.isBlank(sProvince)) {
				dropShipping.setIgnoraValidazione(true);
			}

			order.setDropShipping(dropShipping);
			
			// the tracking number sent depends on the courier handler
			TrackingHandler handler = TRACKING_HANDLERS.getOrDefault(driverCourierCode, new TrackingHandler() {});
			handler.handleOrderSent(ob, order);
		}

		return order;
	}

	/**
	 * Looks up the remote status of the order stored under driver_info's transId. A blank transId
	 * returns null without a request. Otherwise the raw body is stored in driver_info as the order
	 * response, and the first entry of the returned JSON list is returned, or null for an empty
	 * list.
	 */
	private B2BiresOrderStatus orderStatus(OrderHeadSupplierB2BiresDriverInfo driver_info) {
		String transID = driver_info.getTransId();
		if (!StringUtils.isBlank(transID)) {
			return execute(B2biresService.order_status, (httpEntity) -> {
					try (InputStream is = httpEntity.getContent()) {
						String resultAsString = CharStreams.toString(new InputStreamReader(is));
						driver_info.setOrderResponse(resultAsString);
						List<B2BiresOrderStatus> res = om.readValue(resultAsString, new TypeReference<List<B2BiresOrderStatus>>() {
						});
						if (CollectionUtils.isNotEmpty(res)) {
							return res.get(0);
						}
					} catch (IOException ioe) {
						throw new RuntimeException(ioe);
					}
					return null;
				},
				Arrays.asList(transID)
			);
		}
		return null;
	}

	/**
	 * True only when the service returns an order with a non-blank transId for this driver info.
	 */
	private boolean orderExists(OrderHeadSupplierB2BiresDriverInfo driver_info) {
		B2BiresOrderStatus order = orderStatus(driver_info);
		return !(order == null || StringUtils.isBlank(order.getTransId()));
	}
	
    @Override
    public void sendOrder(OrderBundleSupplier ob, String tipo, SystemBundleSupplier sb, Map<String, String> couriersMap) throws Exception {
        B2BiresOrder order = buildB2BiresOrder(ob, tipo, sb.getCustomerCode(), sb.getDefinitionData().getGeneral().getCourierCode(), couriersMap);

		OrderHeadSupplierB2BiresDriverInfo driver_info = new OrderHeadSupplierB2BiresDriverInfo(ob.getOrder_head_supplier().getDriver_info());
		if (!ob.getOrder_head_supplier().getMessage_class().equals("error") && !ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {

		// A stored transId alone does not block a send; the service must still return that order.
		if (!StringUtils.isBlank(driver_info.getTransId()) && orderExists(driver_info)) {
			throw new B2biresProtocolException(B2biresProtocolException.Code.SEND_ORDER, B2biresProtocolException.Context.B2BiresApi,
					"Order with transId " + driver_info.getTransId() + " had been already sent and answered. You must send a different order to create a file with new id.");
		}

		if (!(ob.getOrder_head_supplier().getMessage_class().equals("error") || ob.getOrder_head_supplier().getMessage_class().equals("fatal"))) {
			try {
				// order_send is a POST service, so the cast holds. The JSON payload is sent as
				// UTF-8.
				HttpPost request = (HttpPost) buildRequest(B2biresService.order_send, null);
				String payload = om.writeValueAsString(order);
				StringEntity entity = new StringEntity(payload, Charsets.UTF_8);
				request.setEntity(entity);
				request.setHeader("Accept","application/json");
				request.setHeader("Content-type","application/json");

				execute(B2biresService.order_send, request, (httpEntity) -> {
					try (InputStream is = httpEntity.getContent()) {
						B2BiresOrderResult res = om.readValue(is, B2BiresOrderResult.class);
						// A null or empty errors object means the order was accepted.
						if (res.getErrors() == null || res.getErrors().length() <= 0) {
							Order_head_supplier ohSupplier = ob.getOrder_head_supplier();
							OrderHeadSupplierB2BiresDriverInfo driver_info1 = new OrderHeadSupplierB2BiresDriverInfo(ohSupplier.getDriver_info());
							// Driver info keeps the service's transId and the exact payload sent;
							// orderExists and orderStatus read the transId later.
							driver_info1.setTransId(res.getOrdine().getTransId());
							driver_info1.setOrderSent(new JSONObject(payload));
							
							ohSupplier.setCode(res.getOrdine().getNumeroConferma());

							ohSupplier.setStatus("pending");
							ohSupplier.setPending(1);
							ohSupplier.setDate_pending(new Date());

							for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
								orSupplier.setStatus("pending");
							}
						} else {
							ob.getOrder_head_supplier().setPending(0);
							ob.getOrder_head_supplier().setStatus("none");
							
							// Example: errors {qta: 0} give "Errors[qta: 0]"; the request dump
							// follows after a blank line.
							String msg = "Errors[" + res.getErrors().keySet().stream().map(key -> key + ": " + res.getErrors().get(key).toString()).collect(Collectors.joining(","));
							msg += "]";

							try {
								SrHttpError srHttpError = new SrHttpError(request, payload, msg);
								msg += "\n\n" + srHttpError.printAsHttpErrorMessage();
							} catch (Exception e) {
								msg += "\n\nUnable to build SrHttpError: " + e.getMessage();
							}
							
							ob.getOrder_head_supplier().setMessage_class("error");
							ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
							ob.getOrder_head_supplier().setMessage_content(msg);
						}
						return res;
					} catch (IOException ioe) {
						throw new RuntimeException(ioe);
					}
				}, ex -> true);

			} catch (B2biresProtocolException pe) {
				// Protocol exceptions keep their own message. Anything else, including HTTP
				// failures wrapped by execute, is wrapped with the SEND_ORDER code.
				throw pe;
			} catch (Exception ex) {
				throw new B2biresProtocolException(B2biresProtocolException.Code.SEND_ORDER, B2biresProtocolException.Context.B2BiresApi, ex);
			} 
		}

		}
	}

	@Override
	public void readOrderConfirm(OrderBundleSupplier ob) throws Exception {
		OrderHeadSupplierB2BiresDriverInfo driver_info = new OrderHeadSupplierB2BiresDriverInfo(ob.getOrder_head_supplier().getDriver_info());
		try {
			B2BiresOrderStatus orderStatus = orderStatus(driver_info);
			manageOrderStatus(ob, orderStatus);
		} catch (B2biresProtocolException pe) {
			throw pe;
		} catch (Exception ex) {
			throw new B2biresProtocolException(B2biresProtocolException.Code.READ_ORDER_CONFIRM, B2biresProtocolException.Context.B2BiresApi, ex);
		}
	}

	/**
	 * Applies one status reply in this order: row and head statuses; confirmation number, last
	 * status code and comma-joined couriers and tracking numbers; segnacolli and reference fields;
	 * then the courier handler. The handler may override the order head status and pending, or
	 * throw.
	 */
	private void manageOrderStatus(OrderBundleSupplier ob, B2BiresOrderStatus orderStatus) {
		Order_head_supplier ohSupplier = ob.getOrder_head_supplier();
		OrderHeadSupplierB2BiresDriverInfo driver_info = new OrderHeadSupplierB2BiresDriverInfo(ob.getOrder_head_supplier().getDriver_info());
		
		updateOrderSupplierStatus(ob, orderStatus);

		ohSupplier.setCode(orderStatus.getNumeroConferma());
		driver_info.setLastStatusReceived(orderStatus.getStato().getCode());
		if (!CollectionUtils.isEmpty(orderStatus.getSpedizioni())) {
			driver_info.setCourier(orderStatus.getSpedizioni().stream().map(s -> s.getCorriere()).collect(Collectors.joining(",")));
			driver_info.setTrackingCode(orderStatus.getSpedizioni().stream().map(s -> s.getNumTrack()).collect(Collectors.joining(",")));
		}
		
		// Gathered over all shipments: every segnacollo, and only the non-blank tracking numbers.
		List<B2BiresOrdineSpedizioneSegnacollo> segnacolli = new ArrayList<>();
		List<String> numTracks = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(orderStatus.getSpedizioni())) {
			orderStatus.getSpedizioni().forEach(sped -> {
				if (sped.getSegnacolli() != null) {
					segnacolli.addAll(sped.getSegnacolli());
				}
				if (!StringUtils.isBlank(sped.getNumTrack())) {
					numTracks.add(sped.getNumTrack());
				}
			});
		}
		// ncolli counts the segnacolli across all shipments, e.g. two shipments with 2 and 1 give
		// 3; segnacolli joins them with commas.
		driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.ncolli, segnacolli.size());
		driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.segnacolli, segnacolli.stream().map(s -> s.getSegnacollo()).collect(Collectors.joining(",")));

		// Makes sure courier_info is a JSON object holding a segnacolli array before it is cast
		// and extended.
		if (null == ob.getOrder_head().getCourier_info()) {
			ob.getOrder_head().setCourier_info("{}");
		}
		JsonNode courierInfo = ob.getOrder_head().getCourier_info();
		if (!courierInfo.has("segnacolli")) {
			((ObjectNode) courierInfo).putArray("segnacolli");
		}
		// Example: stored [A1] with A1 and B2 received leaves [A1, B2], so repeated polling with
		// the same labels does not grow the array.
		ArrayNode tracking = (ArrayNode) courierInfo.get("segnacolli");
		segnacolli.forEach(s -> {
			// segnacolli already stored are not appended again
			if (!Iterables.any(tracking, n -> n.asText().equals(s.getSegnacollo()))) {
				tracking.add(s.getSegnacollo());
			}
		});
									
		if (orderStatus.getNumeroConferma() != null) {
			driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.nsped, orderStatus.getNumeroConferma());
		}
		if (orderStatus.getDataOraConferma() != null) {
			driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.data, orderStatus.getDataOraConferma().toString());
		}
		
		// For type D, compared ignoring case, the courier and the rifNumero and rifTesto
		// references come from the dropShipping block.
		boolean isDropShipping = "D".compareToIgnoreCase(orderStatus.getTipo()) == 0;
		String driverCourierCode = "";
		if (isDropShipping) {
			B2BiresOrdineDropShipping ds = orderStatus.getDropShipping();
			if (ds != null) {
				driverCourierCode = ds.getCorriere();
				if (ds.getRifNumero() != null) {
					driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.rifNumero, ds.getRifNumero());
				}
				if (!StringUtils.isBlank(ds.getRifTesto())) {
					driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.rifTesto, ds.getRifTesto());
				}
			}
		} else {
			// Non-drop-ship orders take the courier from the first shipment. A null
			// getSpedizioni() yields no courier.
			Optional<B2BiresOrdineSpedizione> spedizione = orderStatus.getSpedizioni() == null ? Optional.empty() : Optional.ofNullable(orderStatus.getSpedizioni().stream().findFirst().orElse(null));
			if (spedizione.isPresent()) {
				driverCourierCode = spedizione.get().getCorriere();
			}
			if (CollectionUtils.isNotEmpty(numTracks)) {
				driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.num_of_tracks, String.join(",", numTracks));
			}
		}
		// A blank courier skips the handler, so the tracking fields it sets stay unchanged.
		if (!StringUtils.isBlank(driverCourierCode)) {
			TrackingHandler handler = TRACKING_HANDLERS.getOrDefault(driverCourierCode, new TrackingHandler() {});
			handler.handleOrderStatus(ob, orderStatus);
		}
	}

	/**
	 * Rows are matched to articles by SKU, and the first match wins; rows with no article in the
	 * reply keep their status. Each matched row gets prezzo and qtaEvasa in its driver info, and
	 * its confirmed quantity, before the status switch.
	 */
	private void updateOrderSupplierStatus(OrderBundleSupplier ob, B2BiresOrderStatus orderStatus) {
		orderStatus.getArticoli().forEach(art -> {
			Order_row_supplier orSupplier = ob.getOrder_rows_supplier().stream().filter(ors -> ors.getSku().equals(art.getCodice())).findFirst().orElse(null);
			if (orSupplier != null) {
				if (null == orSupplier.getDriver_info()) {
					orSupplier.setDriver_info("{}");
				}
				JsonNode driverInfoNode = orSupplier.getDriver_info();
				((ObjectNode) driverInfoNode).put("prezzo", art.getPrezzo());
				
				((ObjectNode) driverInfoNode).put("qtaEvasa", art.getQtaEvasa());

				orSupplier.setQuantity_confirmed(art.getQtaConfermata());
				switch (art.getStato()) {
				case CANCELLED:
					orSupplier.setStatus("refused");
					break;
				case WAITING:
					orSupplier.setStatus("pending");
					break;
				case CONFIRMED:
					// Example: ordered 5 and confirmed 5 gives accepted, confirmed 3 gives
					// accepted_partial, and confirmed 0 gives pending.
					if (orSupplier.getQuantity().equals(orSupplier.getQuantity_confirmed())) {
						orSupplier.setStatus("accepted");
					} else {
						if (orSupplier.getQuantity_confirmed() > 0) {
							orSupplier.setStatus("accepted_partial");
						} else {
							orSupplier.setStatus("pending");
						}
					}
					break;
				case SHIPPED:
					// Compared with the quantity shipped rather than the confirmed one: ordered 4
					// with qtaEvasa 4 gives shipped, and 2 gives shipped_partial.
					if (orSupplier.getQuantity().equals(art.getQtaEvasa())) {
						orSupplier.setStatus("shipped");
					} else {
						orSupplier.setStatus("shipped_partial");
					}
					break;
				}
			}
		});

		Order_head_supplier ohSupplier = ob.getOrder_head_supplier();
		switch (orderStatus.getStato()) {
		case CANCELLED:
			ohSupplier.setStatus("refused");
			ohSupplier.setDate_refused(new Date());
			ohSupplier.setPending(0);
			break;
		case WAITING:
		case CONFIRMED:
			// Only fully accepted rows count. With 3 rows, 3 accepted gives accepted and 1
			// accepted gives accepted_partial, while 3 accepted_partial rows count as 0 and give
			// pending.
			long accepted = ob.getOrder_rows_supplier().stream().filter(ors -> ors.getStatus().equals("accepted")).count();
			if (accepted == ob.getOrder_rows_supplier().size()) {
				ohSupplier.setStatus("accepted");
				ohSupplier.setDate_accepted(new Date());
			} else if (accepted > 0) {
				ohSupplier.setStatus("accepted_partial");
				ohSupplier.setDate_accepted(new Date());
			} else {
				ohSupplier.setStatus("pending");
			}
			break;
		case SHIPPED:
			long shipped = ob.getOrder_rows_supplier().stream().filter(ors -> ors.getStatus().equals("shipped")).count();
			if (shipped == ob.getOrder_rows_supplier().size()) {
				ohSupplier.setStatus("shipped");
			} else {
				ohSupplier.setStatus("shipped_partial");
			}
			// Pending is cleared once any shipment has segnacolli, or in any case when the order
			// was created more than 7 days ago. Otherwise polling continues.
			if ((CollectionUtils.isNotEmpty(orderStatus.getSpedizioni()) && orderStatus.getSpedizioni().stream().anyMatch(s -> CollectionUtils.isNotEmpty(s.getSegnacolli()))) || ohSupplier.getCreated().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().isBefore(LocalDateTime.now().minusDays(7))) {
				ohSupplier.setPending(0);
			}
			ohSupplier.setDate_shipped(new Date());
			break;
		case OTHER:
			// An order left in OTHER for more than 3 days since creation is closed with an error.
			// Younger ones stay pending for another poll.
			if (ohSupplier.getCreated().before(CommonCore.dateAddDays(new Date(), -3L))) {
				ohSupplier.setStatus("none");
				ohSupplier.setMessage_class("error");
				ohSupplier.setMessage_code("SUPPLIER_APP_ERROR");
				ohSupplier.setMessage_content("In status OTHER for too long");
				ohSupplier.setPending(0);
			} else {
				ohSupplier.setPending(1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public String readOrderEvasion(OrderBundleSupplier ob, Map<String, JSONArray> evasions) throws Exception {
		String ret = "";
		OrderHeadSupplierB2BiresDriverInfo driver_info = new OrderHeadSupplierB2BiresDriverInfo(ob.getOrder_head_supplier().getDriver_info());
		try {
			B2BiresOrderStatus orderStatus = orderStatus(driver_info);
			manageOrderStatus(ob, orderStatus);
		} catch (B2biresProtocolException pe) {
			throw pe;
		} catch (Exception ex) {
			throw new B2biresProtocolException(B2biresProtocolException.Code.READ_ORDER_EVASION, B2biresProtocolException.Context.B2BiresApi, ex);
		}
		return ret;
	}

	@Override
	public Map<String, JSONArray> readEvasions() throws Exception {
		return null;
	}
	
	/**
	 * Each remote operation with its HTTP method, path and version. The version comes from the
	 * static wsContextVersion because enum constants cannot read the outer class's instance
	 * fields. Constants also act as limiter keys and lock objects, and their names start every
	 * cache key, so renaming one leaves existing cache files unfound.
	 */
	public enum B2biresService {
		ping("GET", "/Ping/ping", wsContextVersion),
		articoli("GET", "/Articoli/articoli/csv", wsContextVersion),
		canali("GET", "/Articoli/canali", wsContextVersion),
		articoli_dispo("GET", "/Articoli/dispo/csv", wsContextVersion),
		articoli_altreinfo("GET","/Articoli/altreinfo/csv", wsContextVersion),
		order_send("POST", "/Ordini/invia", wsContextVersion),
		/**
		 * The path ends in a literal transId segment; orderStatus appends the actual id after it.
		 */
		order_status("GET","/Ordini/stato/transId", wsContextVersion);

		private final String httpMethod;
		private final String endpoint;
		private final String version;

		B2biresService(String httpMethod, String endpoint, String version) {
			this.httpMethod = httpMethod;
			this.endpoint = endpoint;
			this.version = version;
		}

		public String getVersion() {
			return version;
		}

		public String getEndPoint() {
			return endpoint;
		}

		public String getHttpMethod() {
			return httpMethod;
		}
	}

	/**
	 * Checked exception meaning a wait was refused or connect attempts timed out. getWithCache
	 * turns it into a cache fallback, and the plain execute overloads wrap it.
	 */
	public static class B2biresTimoutException extends Exception {

		private static final long serialVersionUID = 1L;

		public B2biresTimoutException(Throwable t) {
			super(t);
		}
		public B2biresTimoutException(String message) {
			super(message);
		}

		/**
		 * With a cause, the message names the cause, e.g. "ConnectTimeoutException: Connect timed
		 * out". Without one, it is the exception's own message, e.g. "checkLimiter of 120".
		 */
		@Override
		public String getMessage() {
			if (getCause() != null) {
				return getCause().getClass().getSimpleName() + ": " + getCause().getMessage();
			}
			return super.getMessage();
		}
	}

	/**
	 * Courier-specific tracking behaviour, chosen by the courier code the service uses. The
	 * default methods cover couriers without an entry in TRACKING_HANDLERS.
	 */
	interface TrackingHandler {
		/**
		 * Default: sends tracking number "0" in the drop-shipping block, which must already be set
		 * on the order.
		 */
		default void handleOrderSent(OrderBundleSupplier obs, B2BiresOrder orderB2B) {
			orderB2B.getDropShipping().setTrackingNumber("0");
		}
		/**
		 * Default: uses the first shipment's tracking number. A non-blank number is copied to the
		 * order head, and a SHIPPED status also marks the head sent and ends polling.
		 */
		default void handleOrderStatus(OrderBundleSupplier obs , B2BiresOrderStatus orderStatus) {
			Optional<B2BiresOrdineSpedizione> spedizione = orderStatus.getSpedizioni() == null ? Optional.empty() : Optional.ofNullable(orderStatus.getSpedizioni().stream().findFirst().orElse(null));
			if (spedizione.isPresent()) {
				OrderHeadSupplierB2BiresDriverInfo driver_info = new OrderHeadSupplierB2BiresDriverInfo(obs.getOrder_head_supplier().getDriver_info());
				driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.trackingNumber, spedizione.get().getNumTrack());
				driver_info.setCourier(spedizione.get().getCorriere());
				String tracking = spedizione.get().getNumTrack();
				if (StringUtils.isNotBlank(tracking)) {
					obs.getOrder_head().setTracking(tracking);
					if (orderStatus.getStato() == B2BiresOrderStatusEnum.SHIPPED) {
						obs.getOrder_head().setStatus("sent");
						obs.getOrder_head_supplier().setPending(0);
					}
				}
			}
		}
	}
	
	/**
	 * Keyed by the service's courier code and filled once in the static block below. The block
	 * must stay after this declaration because it reads the field.
	 */
	private static final Map<String, TrackingHandler> TRACKING_HANDLERS = new HashMap<String, TrackingHandler>();
	static {
		Map<String, TrackingHandler> map = TRACKING_HANDLERS;
		// BAR orders carry the supplier head id followed by $ as tracking number, e.g. 4711$, and
		// status replies must echo exactly that value.
		map.put("BAR", new TrackingHandler() {
			@Override
			public void handleOrderSent(OrderBundleSupplier obs, B2BiresOrder orderB2B) {
				orderB2B.getDropShipping().setTrackingNumber(obs.getOrder_head_supplier().getId() + "$");
			}
			@Override
			public void handleOrderStatus(OrderBundleSupplier obs, B2BiresOrderStatus orderStatus) {
				B2BiresOrdineDropShipping ds = orderStatus.getDropShipping();
				Order_head_supplier ohSupplier = obs.getOrder_head_supplier();
				if (ds != null) {
					// On a mismatch, the supplier head becomes none and not pending, then an
					// exception is thrown with the serialized status reply. If serialization
					// fails, the message carries only the received number.
					if (!ds.getTrackingNumber().equals(ohSupplier.getId().toString() + "$")) {
						ohSupplier.setStatus("none");
						ohSupplier.setPending(0);
						String error = "Tracking received mismatch what expected.";
						try {
							error += " Payload: " + new ObjectMapper().registerModule(new JavaTimeModule()).writeValueAsString(orderStatus);
						} catch (Exception e) {
							error += " (" + ds.getTrackingNumber() + ")";
						}
						throw new B2biresProtocolException(B2biresProtocolException.Code.READ_ORDER_EVASION, B2biresProtocolException.Context.B2BiresApi, error); 
					} else {
						if (orderStatus.getStato() == B2BiresOrderStatusEnum.SHIPPED) {
							obs.getOrder_head().setStatus("sent");
							obs.getOrder_head_supplier().setPending(0);
							
						}
					}
					// Courier and received tracking number are recorded only after the numbers
					// matched, since a mismatch has already thrown.
					OrderHeadSupplierB2BiresDriverInfo driver_info = new OrderHeadSupplierB2BiresDriverInfo(obs.getOrder_head_supplier().getDriver_info());
					driver_info.setCourier(ds.getCorriere());
					if (!StringUtils.isBlank(orderStatus.getDropShipping().getTrackingNumber())) {
						driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.trackingNumber, ds.getTrackingNumber());
					}
				}
			}
		});

	}
}

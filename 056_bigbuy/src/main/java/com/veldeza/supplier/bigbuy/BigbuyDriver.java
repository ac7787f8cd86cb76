/*
 * Turns a supplier's catalogue into semicolon-separated text. getOrigin reads a JSON parameter
 * object and picks one of two modes: all stock rows, or the products of one category. For each
 * request it builds a REST client backed by a file cache for the token, then renders the rows with
 * generateCSV. The two protected factory methods let a subclass supply a different client or
 * endpoint.
 */
package com.veldeza.supplier.bigbuy;

import com.google.common.base.Joiner;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.bigbuy.rest.BigBuyCsvRow;
import com.veldeza.supplier.bigbuy.rest.BigBuyProductCsv;
import com.veldeza.supplier.bigbuy.rest.BigBuyProductStockCsv;
import com.veldeza.supplier.bigbuy.rest.BigBuyRestClientImpl;
import com.veldeza.supplier.bigbuy.rest.BigBuyRestDeserializer;
import com.veldeza.supplier.bigbuy.rest.BigBuyRestEndpoint;
import com.veldeza.supplier.bigbuy.rest.BigBuyRestEndpointImpl;
import com.veldeza.supplier.origin.OriginSupplier;
import com.veldeza.supplier.origin.OriginUnauthorizedException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigbuyDriver extends BigbuyDriver_OrdersSupplier implements OriginSupplier {

	private static final Logger logger = LoggerFactory.getLogger(BigbuyDriver.class);

 	public BigbuyDriver() throws Exception {
		super();
	}

	public BigbuyDriver(String wsUri) {
		super(wsUri);
	}

	public BigbuyDriver(SystemBundleSupplier systemBundle) throws Exception {
		super(systemBundle);
	}

	public static Boolean isAutomaticOrdersSupported() throws Exception {
		return true;
	}

	@Override
	protected Optional<OriginSupplier> _getOriginSupplier() {
		return Optional.of(this);
	}
	
	@Override
	public String getOrigin(final JSONObject params) throws OriginUnauthorizedException {
		// onlyStock true passes an empty header list, so generateCSV writes no header row and
		// checks no column count. Product mode fixes the row width at its 31 headers.
		if(params.optBoolean("onlyStock", false)) {
			try {
				List<BigBuyProductStockCsv> items = getStockAndPrice(params);

				List<String> headers = new ArrayList<>();

				return getCSV(headers, items);
			} catch (OriginUnauthorizedException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else {
			try {
				List<BigBuyProductCsv> items = getProducts(params);

				List<String> headers = Arrays.asList(
						"ID", "CATEGORY", "NAME", "ATTRIBUTE1", "ATTRIBUTE2", "VALUE1", "VALUE2", "DESCRIPTION", "BRAND", "FEATURE",
							"PRICE", "PVP_BIGBUY", "PVD", "IVA", "VIDEO", "EAN13", "WIDTH", "HEIGHT", "DEPTH", "WEIGHT", 
							"STOCK", "DATE_ADD", "DATE_UPD", "IMAGE1", "IMAGE2", "IMAGE3", "IMAGE4", "IMAGE5", "IMAGE6", "IMAGE7", "IMAGE8");

				return getCSV(headers, items);
			} catch (OriginUnauthorizedException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * An absent or empty token throws OriginUnauthorizedException. The logged time is truncated to
	 * whole seconds by integer division, so 1999 ms logs as 1s.
	 */
	private List<BigBuyProductStockCsv> getStockAndPrice(final JSONObject params)  {
		long _startTime = System.currentTimeMillis();
		final String token = params.optString("token");
		if(token==null || token.length()==0) {
			throw new OriginUnauthorizedException("token is missing");
		}
		Boolean useCache = ! params.optBoolean("no_cache", false);
		logger.info("useCache[{}]", useCache);

		BigBuyRestClientImpl clientImpl = buildRestClient(token, useCache);

		List<BigBuyProductStockCsv> res = clientImpl.loadBigBuyProductStockCsv();

		long _endTime = System.currentTimeMillis();

		Long timeInSeconds = (_endTime - _startTime)/1000;
		logger.info("loaded {} products stock: Time: {}s", res.size(), timeInSeconds);

		return res;
	}

	/**
	 * With caching on, the client gets durations of 60 and 15 minutes. With no_cache both are
	 * zero, which CacheService treats as never fresh. Files go under the temp directory in
	 * BigBuyDriver/<token>.
	 */
	private BigBuyRestClientImpl buildRestClient(final String token, Boolean useCache) {
		Duration cacheDuration;
		Duration quantityCacheDuration;
		if(useCache){
			cacheDuration = Duration.ofMinutes(60);
			quantityCacheDuration = Duration.ofMinutes(15); // put a smallest period for stock updates
		}else {
			cacheDuration = Duration.ZERO;
			quantityCacheDuration = Duration.ZERO;
		}

		BigBuyRestEndpoint restEndpoint = buildBigBuyRestEndpoint(token);
		Path cacheDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "BigBuyDriver");
		CacheService cacheService = new CacheService(cacheDirectory, token);
		BigBuyRestDeserializer deserializer = new BigBuyRestDeserializer();
		
		BigBuyRestClientImpl clientImpl = buildBigBuyRestClient(cacheDuration, quantityCacheDuration, restEndpoint,
				cacheService, deserializer);
		return clientImpl;
	}

	/**
	 * Each row comes from the item's toCsvArray, using a double quote as the string delimiter.
	 */
	private String getCSV(final List<String> headers, final List<? extends BigBuyCsvRow> items) throws Exception {
		long _startTime = System.currentTimeMillis();

		char stringDelimiter='"';
		String res = generateCSV(headers, items, it->it.toCsvArray(stringDelimiter));

		long _endTime = System.currentTimeMillis();
		Long timeInSeconds = (_endTime - _startTime)/1000;
		logger.info("generated csv for products: Time: {}s", timeInSeconds);

		return res;
	}

	/**
	 * Each item is removed through the iterator once its line is appended, so the list must
	 * support removal and is empty on return. A row whose field count differs from a non-empty
	 * header list throws IllegalStateException, and the unwritten items stay in the list.
	 */
	private <T> String generateCSV(final List<String> headers, List<T> items, Function<T, String[]> f) {
		StringBuilder ret = new StringBuilder();
		char rowSeparator='\n';
		char fieldSeparator=';';
		Joiner fieldJoiner = Joiner.on(fieldSeparator);
		if(headers!=null && headers.size()>0) {
			fieldJoiner.appendTo(ret, headers);
			ret.append(rowSeparator);
		}
		Iterator<T> it = items.iterator();
		while(it.hasNext()) {
			T novaengelProduct = it.next();

			String[] stringArray = f.apply(novaengelProduct);

			if(headers!=null && headers.size()>0 && stringArray.length!=headers.size()) {
				throw new IllegalStateException("headers size is " + headers.size() + " while object are "+stringArray.length);
			}
			fieldJoiner.appendTo(ret, stringArray);
			ret.append(rowSeparator);
			it.remove();
		}
		return ret.toString();
	}

	/**
	 * A missing category defaults to -1 and is rejected, while 0 is accepted. A missing
	 * locale_code key makes getString throw JSONException before the empty check runs.
	 */
	private List<BigBuyProductCsv> getProducts(final JSONObject params) {
		long _startTime = System.currentTimeMillis();
		final String token = params.optString("token");
		if(token==null || token.length()==0) {
			throw new IllegalArgumentException("token is missing");
		}
		String locale = params.getString("locale_code");;
		if(locale==null || locale.length()==0) {
			throw new IllegalArgumentException("locale is missing");
		}
		Boolean useCache = ! params.optBoolean("no_cache", false);
		int category = params.optInt("category", -1);
		if(category<0) {
			throw new IllegalArgumentException("category is missing");
		}
		logger.info("locale[{}] useCache[{}] category[{}]", locale, useCache, category);

		BigBuyRestClientImpl clientImpl = buildRestClient(token, useCache);

		List<BigBuyProductCsv> res = clientImpl.loadProductsForCategory(category, locale);

		long _endTime = System.currentTimeMillis();

		Long timeInSeconds = (_endTime - _startTime)/1000;
		logger.info("loaded {} products: Time: {}s", res.size(), timeInSeconds);

		return res;
	}
	
	/**
	 * This is the overridable point that creates the client from the prepared endpoint, cache,
	 * durations and deserializer.
	 */
	protected BigBuyRestClientImpl buildBigBuyRestClient(Duration cacheDuration, Duration quantityCacheDuration,
			BigBuyRestEndpoint restEndpoint, CacheService cacheService, BigBuyRestDeserializer deserializer) {
		return new BigBuyRestClientImpl(restEndpoint, cacheService, cacheDuration, quantityCacheDuration, deserializer);
	}
	
	/**
	 * The token is wrapped in BigBuyToken, and connectionTimeout and communicationTimeout become
	 * the connect and socket timeouts.
	 */
	protected BigBuyRestEndpoint buildBigBuyRestEndpoint(String token) {
		BigBuyRestEndpointImpl res = new BigBuyRestEndpointImpl(new BigBuyRestEndpointImpl.BigBuyToken(token));
		res.setConnectTimeout(connectionTimeout);
		res.setSocketTimeout(communicationTimeout);
	    return res;
	}

}

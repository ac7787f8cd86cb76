package com.veldeza.supplier.origin.cache;

import java.io.InputStream;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Stores cache content as files addressed by cacheKey.
 */
public interface CacheService {

	/**
	 * called by a catalog provider flow to populate the cache (eg. a provider produces a csv file on its
	 * flow. After the flow, it stores the file so the configured CacheService keeps a copy for ttl=cacheDuration)
	 * 
	 * @param cacheKey
	 * @param inputStream
	 */
	public CacheItem putCacheItem(final String cacheKey, InputStream inputStream);

	/**
	 * called by the CacheServiceImpl to check if a file can be served to the MERCHANT (eg. a provider has already
	 * a cached file ready to be served)
	 * 
	 * @param cacheKey
	 */
	public Optional<CacheItem> getCacheItem(final String cacheKey, final Duration cacheDuration);

	public Optional<CacheItem> getCacheItem(final String cacheKey);

	/**
	 * The consumer receives a sink; each InputStream it passes is stored under cacheKey. If it
	 * never calls the sink, the result is whatever lookup then finds.
	 */
	public Optional<CacheItem> getOrInsertInCache(final Duration cacheDuration, final String cacheKey,
			Consumer<Consumer<InputStream>> contentSupplier);

	public void remove(final CacheItem cacheItem);

	
}

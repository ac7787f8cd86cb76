/*
 * Cache whose lookups both return empty, while puts still write through the parent. As a result,
 * getOrInsertInCache always invokes the content supplier and returns only what that call stored.
 */
package com.veldeza.supplier.origin.cache;

import com.veldeza.company.data.repository.CompanyDataFolder;

import java.io.InputStream;
import java.time.Duration;
import java.util.Optional;

public class CacheServiceDummy extends CacheServiceImpl {

	public CacheServiceDummy(CompanyDataFolder companyDataFolder) {
		super(companyDataFolder);
	}

	@Override
	public Optional<CacheItem> getCacheItem(String cacheKey) {
		return Optional.empty();
	}

	@Override
	public Optional<CacheItem> getCacheItem(String cacheKey, Duration cacheDuration) {
		return Optional.empty();
	}

	@Override
	public CacheItem putCacheItem(String cacheKey, InputStream is) {
		return super.putCacheItem(cacheKey, is);
	}
	

	
}

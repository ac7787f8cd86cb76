package com.veldeza.supplier.origin.cache;

import com.google.common.base.MoreObjects;
import com.veldeza.company.data.repository.CompanyDataFile;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cached file paired with the creation time used for TTL checks.
 */
public class CacheItem {

	private static final Logger logger = LoggerFactory.getLogger(CacheItem.class);
	private final LocalDateTime creationDate;
	private final CompanyDataFile path;

	public CacheItem(final LocalDateTime creationDate, final CompanyDataFile file) {
		this.creationDate = creationDate;
		this.path = file;
	}

	public LocalDateTime getCreationDate() {
		return creationDate;
	}
	

	/**
	 * provided duration means the cache ttl
	 * this method should return true if the expireDate (startDateTime+duration) is before current date
	 * 
	 * it uses always UTC datetime to avoid any locale/daylight saving issue
	 * 
	 * @param cacheDuration
	 */
	public boolean isExpired(final Duration cacheDuration) {
		// Expiry is compared against the current UTC time, so creationDate must also be a UTC
		// LocalDateTime; a local-time value would shift expiry by the zone offset.
		final LocalDateTime cacheExpireDate = creationDate.plus(cacheDuration);
		final LocalDateTime localDateTime = Instant.now().atZone(ZoneId.of("UTC")).toLocalDateTime();
		// Strictly after: at exactly creation plus TTL the item still counts as valid. Example:
		// created 10:00, TTL 1h, now 11:00 is not expired, 11:00:01 is.
		boolean result = localDateTime.isAfter(cacheExpireDate);
		logger.debug("for {} and cacheDuration {} expireDate is {} and localDateTime is {}: result {}",path,cacheDuration,cacheExpireDate,localDateTime,result);
		
		return result;
	}

	public CompanyDataFile getFilePath() {
		return path;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(CacheItem.class).add("path", path).add("creationDate", creationDate)
				.toString();
	}
}

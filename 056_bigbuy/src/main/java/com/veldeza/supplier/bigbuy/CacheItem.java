/*
 * Pairs a cached file's creation date with a stream opener, so an item can be judged fresh before
 * any file is opened.
 */
package com.veldeza.supplier.bigbuy;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.function.Supplier;

public class CacheItem{
	
	private LocalDateTime creationDate;
	
	private Supplier<InputStream> is;

	public CacheItem(final LocalDateTime creationDate,
			final Supplier<InputStream> is) {
		super();
		this.creationDate = creationDate;
		this.is = is;
	}

	public LocalDateTime getCreationDate() {
		return creationDate;
	}
	
	/**
	 * Each call opens a new stream, which the caller must close.
	 */
	public Optional<InputStream> getIs() {
		return Optional.ofNullable(is.get());
	}
}

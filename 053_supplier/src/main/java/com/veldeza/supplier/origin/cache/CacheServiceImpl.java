/*
 * Keeps cached content as files in a company data folder, one file per cache key. Lookups resolve
 * the key to a file, date it by its last-modified time, and drop it once it is older than the
 * given duration. On a miss, getOrInsertInCache falls back to a producer supplied by the caller.
 * Writes first buffer the stream in a local temp file, then copy it into the folder.
 */
package com.veldeza.supplier.origin.cache;

import com.veldeza.company.data.repository.CompanyDataEntry;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFileLocalImpl;
import com.veldeza.company.data.repository.CompanyDataFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheServiceImpl implements CacheService {

	private static final Logger logger = LoggerFactory.getLogger(CacheServiceImpl.class);
	private CompanyDataFolder cacheDirectory;

	public CacheServiceImpl(CompanyDataFolder catalogDataFolder) {
		this.cacheDirectory = catalogDataFolder;
	}
	

	@Override
	public Optional<CacheItem> getOrInsertInCache(final Duration cacheDuration, final String cacheKey,
			Consumer<Consumer<InputStream>> contentSupplier) {
		Optional<CacheItem> optCacheItem = getCacheItem(cacheKey, cacheDuration);
		if (optCacheItem.isPresent()) {
			return optCacheItem;
		}

		// A one-element array lets the lambda record the stored item, since captured locals must
		// be effectively final; if the supplier pushes several streams the last one wins, and if
		// it pushes none the slot stays null.
		final CacheItem[] putItem = new CacheItem[1];
		contentSupplier.accept(is -> {
			putItem[0] = putCacheItem(cacheKey, is);
		});
		if (putItem[0] != null) {
			return Optional.of(putItem[0]);
		}

		// Re-reads from the cache directory only when no content was supplied; the result reflects
		// the expired-filtered state, possibly empty.
		return getCacheItem(cacheKey, cacheDuration);

	}
	
	@Override
	public Optional<CacheItem> getCacheItem(final String cacheKey){
		
		// The key is used directly as the file name.
		final CompanyDataFile file = this.cacheDirectory.resolveFile(cacheKey);
		if (file.exists()) {
			
			return buildCacheItem(file);
		}
		return Optional.empty();
	}
	
	
	/**
	 * Matches every file whose name starts with the key, so key "a" also matches "ab". Files are
	 * ordered newest first by last-modified time.
	 */
	public Optional<CacheItem> _getCacheItem(final String cacheKey) {
		final List<CompanyDataFile> files = this.cacheDirectory
				.resolveFileByFilter((dir, name) -> name.startsWith(cacheKey))
				.stream()
				.sorted(Comparator.comparingLong(CompanyDataEntry::getLastModified).reversed())				
				.collect(Collectors.toList());


		if (files.isEmpty()) {
			return Optional.empty();
		}

		if (files.size() == 1) {
			return buildCacheItem(files.get(0));
		}

		// keep only the most recent file, delete the older ones
		for (int i = 1; i < files.size(); i++) {
			try {
				files.get(i).delete();
			} catch (Exception e) {
				// A failed delete is only logged, and the newest file is still returned.
				logger.error("error deleting older file " + files.get(i), e);
			}
		}
		return buildCacheItem(files.get(0));
	}

	private Optional<CacheItem> buildCacheItem(final CompanyDataFile file) {
		try {
			// Expiry counts from the file's latest write, not its first.
			return Optional.of(new CacheItem(file.getLastModifiedAsLocalDateTime(), file));
		} catch (UncheckedIOException ioe) {
			logger.error("error accessing file " + file.toString(), ioe);
			return Optional.empty();
		}
	}
	
	@Override
	public CacheItem putCacheItem(final String cacheKey, final InputStream inputStream) {
		
		Path tempFile=null;	
		try {		 
			tempFile=Files.createTempFile("CacheSerivceImpl_"+cacheKey+"_", ".cache");			
			
		} catch (IOException e1) {
			logger.warn("error creating temp file??? for {}", cacheKey,e1);
			
			// Without a temp file, the stream goes straight into the folder, and the item points
			// at the cached file.
			final CompanyDataFile cacheFile = cacheDirectory.resolveFile(cacheKey);   
			
			   
			try (InputStream is = inputStream) {
				cacheFile. createOrReplace(is);	
				return buildCacheItem(cacheFile).get();
					 
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}		
		
		// This closes the caller's stream after the copy.
		try (final InputStream is = inputStream) {
			Files.copy(is, tempFile, StandardCopyOption.REPLACE_EXISTING);						
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
			
		
		final CompanyDataFile cacheFile = cacheDirectory.resolveFile(cacheKey);   		 
		try(InputStream is = Files.newInputStream(tempFile)){
			cacheFile.createOrReplace(is);
			
		} catch (IOException | UncheckedIOException e) {
			logger.warn("unable to write file for {} to cache", cacheKey, e);
		}
		
		// The item is dated now and backed by the temp file rather than the cached one, so remove
		// on it deletes the temp copy.
		return new CacheItem(LocalDateTime.now(), CompanyDataFileLocalImpl.createWithDeleteOnClose(tempFile));
	}
 
	@Override
	public Optional<CacheItem> getCacheItem(final String cacheKey, final Duration cacheDuration) {

		Optional<CacheItem> cachedResource = getCacheItem(cacheKey);
		logger.debug("for {} key found resource {}", cacheKey, cachedResource);
		// Example: a file last modified at 10:00 with a one-hour duration is returned up to 11:00
		// and filtered out after that, as isExpired compares it with the current UTC time.
		return cachedResource.filter(ci -> !ci.isExpired(cacheDuration)); 
	}

	@Override
	public void remove(final CacheItem cacheItem) {
		cacheItem.getFilePath().delete();
	}
	
}

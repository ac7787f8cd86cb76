/*
 * Stores fetched content as one file per cache key, in a directory named after the token, and
 * judges freshness by each file's last-modified time. getOrInsertInCache first reads under a
 * shared lock. On a miss it rechecks and fills the entry under an exclusive lock, then reads the
 * result back. Locks and counters sit in static maps keyed by token and key, so all instances in
 * the JVM coordinate on each entry. The remove methods backdate a file instead of deleting it.
 */
package com.veldeza.supplier.bigbuy;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheService {
	
	private static final Logger logger = LoggerFactory.getLogger(CacheService.class);
	
	private final Path cacheDirectory;
	
	private final String token;

	public CacheService(final String token) {
		this(Paths.get(System.getProperty("java.io.tmpdir"), "CacheService"), token);
	}
	
	/**
	 * The token becomes a subdirectory of path, created if absent.
	 */
	public CacheService(final Path path, final String token) {
		this.cacheDirectory = resolveInside(path, token);
		if(!this.cacheDirectory.toFile().exists()){
			this.cacheDirectory.toFile().mkdirs();
		}
		this.token = token;
	}

	/**
	 * Both paths are normalised to absolute form before the check. A name like "../x", which
	 * leaves base, or ".", which resolves to base itself, throws IllegalArgumentException. Cache
	 * keys go through this same check.
	 */
	private static Path resolveInside(final Path base, final String name) {
		final Path resolved = base.resolve(name);
		final Path absoluteBase = base.toAbsolutePath().normalize();
		final Path absoluteResolved = resolved.toAbsolutePath().normalize();
		if(!absoluteResolved.startsWith(absoluteBase) || absoluteResolved.equals(absoluteBase)) {
			throw new IllegalArgumentException("invalid path element");
		}
		return resolved;
	}
	
	/**
	 * Equality and hash use both the token and the key. A null for either throws
	 * NullPointerException.
	 */
	public final static class BigBuyCacheKey{
		
		private final String token;
		
		private final String cacheKey;

		public BigBuyCacheKey(final String token, final String cacheKey) {
			this.token = Preconditions.checkNotNull(token);
			this.cacheKey = Preconditions.checkNotNull(cacheKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(token, cacheKey);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			if (this == obj) {
				return true;
			}
			if(!(obj instanceof BigBuyCacheKey)) {
				return false;
			}
			BigBuyCacheKey ext = (BigBuyCacheKey) obj;
			return Objects.equals(this.token, ext.token)  && Objects.equals(this.cacheKey, ext.cacheKey);
		}

		public static BigBuyCacheKey of(final String token, final String cacheKey) {
			return new BigBuyCacheKey(token, cacheKey);
		}

	}
	
	/**
	 * The lock map is static so that separate instances for the same token and key share one lock.
	 * A new CacheService is built for every driver request.
	 */
	private final static ConcurrentHashMap<BigBuyCacheKey, ReadWriteLock> lockMap = new ConcurrentHashMap<>();

	private static ReadWriteLock _getLock(final BigBuyCacheKey cacheKey) {
		return lockMap.computeIfAbsent(cacheKey, k->new ReentrantReadWriteLock());
	}
	
	private ReadWriteLock getLock(final String cacheKey) {
		return _getLock(new BigBuyCacheKey(token, cacheKey));
	}
	
	//the returnedItem should be closed after reading it
	protected Optional<CacheItem> getCacheItem(final String cacheKey, final Duration cacheDuration) {
		// A zero duration disables lookup. A missing or zero-length file is a miss. A file
		// modified before now minus cacheDuration is stale: with 15 minutes, a file written 20
		// minutes ago gives empty. Errors reading the file's attributes also count as a miss.
		if(cacheDuration.isZero()) {
			return Optional.empty();
		}
		final Path path = resolveInside(cacheDirectory, cacheKey);
		final File file = path.toFile();
		if(!file.exists()) {
			return Optional.empty();
		}
		if(file.length()==0) {
			return Optional.empty();
		}
		if(cacheDuration.isZero()){
			return Optional.empty();
		}
		try {
			CacheItem cacheItem = buildCacheItem(path);
			LocalDateTime maxDateAdmitted = LocalDateTime.now().minus(cacheDuration);
			if(cacheItem.getCreationDate().isBefore(maxDateAdmitted)) {
				return Optional.empty();
			}
			return Optional.of(cacheItem);
		} catch (IOException ioe) {
			logger.error("error accessing file "+path.toString(), ioe);
			return Optional.empty();
		}
	}

	/**
	 * The creation date is the last-modified time in the system zone. If the file has vanished by
	 * the time it is opened, the opener returns null, which getIs turns into an empty Optional.
	 */
	private CacheItem buildCacheItem(Path path) throws IOException {
		BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
		CacheItem cacheItem = new CacheItem(
				LocalDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneId.systemDefault()), ()->{
					try {
						return new FileInputStream(path.toFile());
					} catch (FileNotFoundException fnfe) {
						logger.error("file not found"+path.toString(), fnfe);
						return null;
					}
				});
		return cacheItem;
	}

	
	/**
	 * firstRead counts hits under the first read lock, and secondRead counts hits found after
	 * taking the write lock. write counts stores, and thirdRead counts read-backs after a fill.
	 */
	public static class CacheStatistic{
		
		private final String token;
		
		private final AtomicInteger firstRead = new AtomicInteger();
		
		private final AtomicInteger secondRead = new AtomicInteger();
		
		private final AtomicInteger write = new AtomicInteger();
		
		private final AtomicInteger thirdRead = new AtomicInteger();
		
		public CacheStatistic(final String token) {
			this.token = token;
		}

		@Override
		public String toString() {
			return "BigBuy CacheStatistic for "+token+": firstRead="+firstRead.get()+" secondRead="+secondRead.get()+
					" write="+write.get()+" thirdRead="+thirdRead.get();
		}
		
	}
	private final static ConcurrentHashMap<BigBuyCacheKey, CacheStatistic> statistic = new ConcurrentHashMap<>();

	public static CacheStatistic getCacheStatistic(final String token, final String cacheKey) {
		BigBuyCacheKey bigBuCacheKey = new BigBuyCacheKey(token, cacheKey);
		return statistic.computeIfAbsent(bigBuCacheKey, k->new CacheStatistic(token));
	}
	public CacheStatistic getCacheStatistic(final String cacheKey) {
		return getCacheStatistic(token, cacheKey);
	}

	public<T> T getOrInsertInCache(final Duration cacheDuration, final String cacheKey, 
			final Function<InputStream, T> cacheItemDeserializer, final Consumer<Consumer<InputStream>> contentSupplier) {
		// Each lock wait is bounded to 60 seconds. A timeout or an interrupt surfaces as
		// RuntimeException.
		ReadWriteLock lock = getLock(cacheKey);
		final CacheStatistic cacheStatistic = getCacheStatistic(cacheKey);
		try {
			if(lock.readLock().tryLock(60, TimeUnit.SECONDS)) {
				logger.info("read lock taken for {}", cacheKey);
				try {
					Optional<T> res = getCacheItemDeserialized(cacheDuration, cacheKey, cacheItemDeserializer);
					if(res.isPresent()) {
						cacheStatistic.firstRead.incrementAndGet();
						return res.get();
					}
				} finally {
					lock.readLock().unlock();
					logger.info("read lock released for  {}", cacheKey);
				}
			}else {
				throw new RuntimeException("Unable to get read lock for key "+cacheKey);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted during tryLock read for "+cacheKey, e);
		}
		// A thread holding a ReentrantReadWriteLock read lock cannot take the write lock, so the
		// read lock is released first. Another thread may fill the entry in that gap, hence the
		// recheck below.
		try {
			if(lock.writeLock().tryLock(60, TimeUnit.SECONDS)) {
				try {
					logger.info("write lock taken for {}", cacheKey);
					Optional<T> res = getCacheItemDeserialized(cacheDuration, cacheKey, cacheItemDeserializer);
					if(res.isPresent()) {
						cacheStatistic.secondRead.incrementAndGet();
						return res.get();
					}
					// contentSupplier must invoke the callback with the fresh content, and each
					// invocation writes the file. If it never does, the read-back depends on
					// whatever file already exists.
					contentSupplier.accept(is -> {
						putCacheItem(cacheKey, is);
						cacheStatistic.write.incrementAndGet();
					});
				} finally {
					logger.info("write lock released for  {}", cacheKey);
					lock.writeLock().unlock();;
				}
			}else {
				throw new RuntimeException("Unable to get write lock for "+cacheKey);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted during tryLock write for "+cacheKey, e);
		}
		// The read-back ignores age, so a file just written with a zero duration (caching off) can
		// still be returned. No readable file ends in IllegalStateException.
		try {
			if(lock.readLock().tryLock(60, TimeUnit.SECONDS)) {
				try {
					logger.info("read lock taken for {}", cacheKey);
					//third round+ ignore creation date
					Optional<T> res = getCacheItemDeserialized(Duration.ofDays(999), cacheKey, cacheItemDeserializer);
					if(!res.isPresent()) {
						throw new IllegalStateException("No file for "+cacheKey+". See previously error for further explanation");
					}
					cacheStatistic.thirdRead.incrementAndGet();
					return res.get();
				} finally {
					logger.info("read lock released for  {}", cacheKey);
					lock.readLock().unlock();
				}
			}else {
				throw new RuntimeException("Unable to get read lock for "+cacheKey);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted during tryLock read for "+cacheKey, e);
		}
	}

	/**
	 * The stream is closed in every case. A null result, a RuntimeException from the deserializer,
	 * or an IOException all give an empty result, which sends getOrInsertInCache on to refetch.
	 */
	private<T> Optional<T> getCacheItemDeserialized(final Duration cacheDuration, final String cacheKey, 
			final Function<InputStream, T> cacheItemDeserializer) {
		if(cacheDuration.isZero()) {
			return Optional.empty();
		}
		Optional<CacheItem> cacheItem = getCacheItem(cacheKey, cacheDuration);
		return cacheItem
		.flatMap(CacheItem::getIs)
		.flatMap(cacheStream->{
			try {
				try(InputStream is = cacheStream){
					T res = cacheItemDeserializer.apply(is);
					if(res==null) {
						return Optional.empty();
					}
					return Optional.of(res);
				}
			}catch(RuntimeException re) {
				logger.warn("Error reading from "+cacheKey+". We will try to reload it", re);
			} catch (IOException e) {
				logger.warn("Error reading from "+cacheKey+". We will try to reload it", e);
			}
			return Optional.empty();
		});
	}
	
	protected void putCacheItem(final String cacheKey, final InputStream is) {
		final Path path = resolveInside(cacheDirectory, cacheKey);
		// A failed copy is not retried, since the stream is partly consumed and its partial file is
		// deleted; errors are only logged, so a total failure surfaces later as a missing or stale
		// entry.
		for(int i=0; i<10; i++) {
			try {
				// REPLACE_EXISTING overwrites the file, and the new last-modified time restarts
				// the freshness window.
				Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
				break;
			} catch(IOException e) {
				path.toFile().delete();
				if(i<10) {
					logger.error("write fail on "+i+" try", e);
				}else {
					logger.error("error writing file "+path.toString(), e);
				}
				break;
			} 
		}
	}


	/**
	 * Setting the file's time 99 days back makes any shorter duration, such as 60 minutes, miss.
	 * The 999-day read-back can still use the content. For a missing file, setLastModified just
	 * returns false.
	 */
	public void remove(final String cacheKey) {
		ReadWriteLock lock = getLock(cacheKey);
		try {
			if(lock.writeLock().tryLock(60, TimeUnit.SECONDS)) {
				try {
					LocalDateTime localDateTime = LocalDateTime.now().minusDays(99);
					final Path path = resolveInside(cacheDirectory, cacheKey);
					final File file = path.toFile();
					file.setLastModified(localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
				} finally {
					lock.writeLock().unlock();
				}
			}else {
				throw new RuntimeException("Unable to get write lock for "+cacheKey);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted during lock write for "+cacheKey, e);
		}
	}
	
	/**
	 * After backdating, the file is streamed to isConsumer under the write lock. A missing file
	 * returns without calling the consumer, and IO errors are only logged.
	 */
	public void remove(final String cacheKey, final Consumer<InputStream> isConsumer) {
		ReadWriteLock lock = getLock(cacheKey);
		try {
			if(lock.writeLock().tryLock(60, TimeUnit.SECONDS)) {
				try {
					LocalDateTime localDateTime = LocalDateTime.now().minusDays(99);
					final Path path = resolveInside(cacheDirectory, cacheKey);
					final File file = path.toFile();
					file.setLastModified(localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
					if(!file.exists()) {
						return;
					}
					try(InputStream is = new FileInputStream(file)){
						isConsumer.accept(is);
					} catch (IOException e) {
						logger.error("Unable to consume inputstream for "+file.getPath().toString());
					}
				} finally {
					lock.writeLock().unlock();
				}
			}else {
				throw new RuntimeException("Unable to get write lock for "+cacheKey);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted during lock write for "+cacheKey, e);
		}
	}
}

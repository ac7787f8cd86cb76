/*
 * Turns the b2bhub client's raw data into parsed catalog descriptions and readable catalog
 * content. The index CSV is split into B2bhubCatalogStructure rows, optionally memoized for a
 * minute. Content is offered three ways: streamed through a callback, copied to a temp file
 * deleted when the returned stream closes, or copied once into a temp file held in a ten-minute
 * Guava cache whose removal listener deletes it. Every path skips the catalog's first line, and
 * the file-based ones report an empty catalog as null.
 */
package com.veldeza.supplier.b2bhub;

import com.google.common.base.Splitter;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.driver.DriverLoggerBySlf4j;
import com.veldeza.supplier.b2bhub.B2bhubDriver.B2bhubCatalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipException;

import org.apache.commons.io.input.ReaderInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B2bHubRestImpl implements B2bHubRest {

	private static final Logger _logger = LoggerFactory.getLogger(B2bHubRestImpl.class);

	private B2bHubClient b2bHubClient;
    private final DriverLogger logger;

    private final Supplier<List<B2bhubCatalogStructure>> b2bHubCatalogStructure;

    /**
     * With memoizeWithExpiration the parsed index is reused for one minute after each download;
     * otherwise every call downloads and parses it again.
     */
    public B2bHubRestImpl(B2bHubClient b2bHubClient, DriverLogger driverLogger, boolean memoizeWithExpiration) {
        this.b2bHubClient = b2bHubClient;
        this.logger = driverLogger.withSlf4j(_logger);

        if (memoizeWithExpiration)
            this.b2bHubCatalogStructure = Suppliers.memoizeWithExpiration(this::_downloadB2bHubCatalogStructure, 1, TimeUnit.MINUTES);
        else
            this.b2bHubCatalogStructure = this::_downloadB2bHubCatalogStructure;

    }

    public B2bHubRestImpl(B2bHubClient b2bHubClient, boolean memoizeWithExpiration) {
        this(b2bHubClient, new DriverLoggerBySlf4j(_logger), memoizeWithExpiration);
    }

    @Override
    public List<B2bhubCatalogStructure> downloadB2bHubCatalogStructure() {
        return b2bHubCatalogStructure.get();
    }

    private List<B2bhubCatalogStructure> _downloadB2bHubCatalogStructure() {
        List<String> rows = b2bHubClient.getB2bHubCatalogCsvRows();
        // Rows are pipe-separated after a header row. Field 0 is ignored, 1 is the SKU prefix, 2 a
        // count, 3 the catalog, 4 descrizione, 5 a sequence, 6 the supplier, 7 the category; extra
        // fields are ignored.
        List<B2bhubCatalogStructure> res = rows.stream()
                .skip(1) // skip header
                .map(r -> {
                    List<String> tokens = Splitter.on('|').splitToList(r);
                    // A row with fewer than eight fields, including a blank line that splits into
                    // one empty field, fails the whole parse.
                    if (tokens.size() < 8) // at least 8 columns
                        throw new IllegalStateException("Cannot parse b2bhub catalog row " + r);
                    String catalog = tokens.get(3);
                    String skuPrefix = tokens.get(1);

                    String descrizione = tokens.get(4);
                    String supplier = tokens.get(6);
                    String category = tokens.get(7);

                    // Unparseable counts fall back to 1 and unparseable sequences to -1 instead of
                    // rejecting the row.
                    Integer numProdotti = 1;
                    try {
                        numProdotti = Integer.valueOf(tokens.get(2));
                    } catch (Exception e) {
                    }
                    Integer sequence = -1;
                    try {
                        sequence = Integer.valueOf(tokens.get(5));
                    } catch (Exception e) {
                    }

                    // Only one trailing underscore is removed: "ABC_" becomes "ABC", "AB__"
                    // becomes "AB_".
                    if (skuPrefix.endsWith("_"))
                        skuPrefix = skuPrefix.substring(0, skuPrefix.length() - 1);

                    // For example "x|ABC_|12|C1|d|3|S|K" yields catalog C1, prefix ABC, count 12,
                    // sequence 3, supplier S, category K.
                    return new B2bhubCatalogStructure(catalog, skuPrefix, descrizione, numProdotti, sequence, supplier, category);

                }).collect(Collectors.toList());


        return res;
    }

	/**
	 * Values are Optional because a Guava loader may not return null; an empty Optional marks a
	 * missing or empty catalog and is cached for ten minutes like a file.
	 */
	private LoadingCache<B2bhubCatalog, Optional<Path>> cache = 
			CacheBuilder.newBuilder().expireAfterWrite(Duration.ofMinutes(10L)).removalListener(
			new RemovalListener<B2bhubCatalog, Optional<Path>>() {

				@Override
				public void onRemoval(RemovalNotification<B2bhubCatalog, Optional<Path>> notification) {
					// Guava calls this on expiry, replacement or invalidation during later cache
					// activity; deleting the file keeps expired entries from leaving temp files
					// behind.
					if (!notification.getValue().isPresent())
						return;
					try { Files.deleteIfExists(notification.getValue().get()); } catch( Exception e) {
						logger.error("exception trying to remove expired cached b2bhub file {}", notification.getValue().get().getFileName().toString(), e);
					}
				}
				
			}).build(new CacheLoader<B2bhubCatalog, Optional<Path>>() {
		@Override
		public Optional<Path> load(B2bhubCatalog b2bhubCatalog) {
			Path remoteB2bHubCatalogAsFile = null;
			// Only failures caused by a ZipException are retried, after five seconds and while
			// numTry < 4, so at most four downloads are attempted.
			int numTry=0;
			while (true) {
				numTry++;
				try {
					logger.info("download of {} ", b2bhubCatalog);
					remoteB2bHubCatalogAsFile = b2bHubClient.getRemoteB2bHubCatalogAsInputStream(b2bhubCatalog, rc -> {

						// Each download gets a unique temp name prefixed with the catalog file
						// name; the file lives until its cache entry is removed.
						File tempCsvFile = File.createTempFile(b2bhubCatalog.getCatalogFileName() + "__", ".csv");

						// this is done to strip the first line
						try (BufferedReader reader = new BufferedReader(new InputStreamReader((rc.getInputStream())))) {
								// Lines are decoded with the platform default charset and written
								// back as UTF-8, so the header read here never reaches the file.
								reader.readLine();
								try (InputStream is = new ReaderInputStream(reader, Charset.forName("UTF8"))) {
									Files.copy(is, tempCsvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
								}
								
								return tempCsvFile.toPath();
							}
						
					});
					logger.info("downloaded {} into file {}", b2bhubCatalog, remoteB2bHubCatalogAsFile);
					
				} catch (RuntimeException re) {
					// The client puts a ZipException as the cause of its RuntimeException; any
					// other failure, or a fourth zip failure, aborts the load.
					if (re.getCause() instanceof ZipException && numTry < 4) {
						// ok we retry in a little bit
						try {
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
						}
						continue;
					}
					throw new RuntimeException("Unable to save remote catalog " + b2bhubCatalog
							+ " onto temp file for later consumin", re);
				}

				if (remoteB2bHubCatalogAsFile==null)
					throw new RuntimeException("unable to load remoteB2bHubCatalogAsInputStream for "+b2bhubCatalog);
				

				try {
					// After a 404 the stream is empty, readLine returns null and nothing is
					// copied, so the zero-byte file is deleted and recorded as empty.
					if (Files.size(remoteB2bHubCatalogAsFile)==0) {
						logger.info("download {} file {} is of size zero", b2bhubCatalog, remoteB2bHubCatalogAsFile );
						Files.delete(remoteB2bHubCatalogAsFile);
						return Optional.empty();
					}
				} catch (IOException ioe ) {
					throw new RuntimeException("Unable to read remote catalog for "+b2bhubCatalog);
				}

				// now we open from file
				
				try {
					// we trim the trailing newline in place so to avoid reading the whole file
					long size = Files.size(remoteB2bHubCatalogAsFile);
				
					// Trimming changes only the file's length, with "rwd" writing it
					// synchronously; a one-byte file makes seek(-1) throw, which the empty catch
					// treats as nothing to trim.
					try (RandomAccessFile raf = new RandomAccessFile(remoteB2bHubCatalogAsFile.toFile(), "rwd")) {
						raf.seek(size-2); char secondLast = (char) raf.readByte();
						raf.seek(size-1); char last = (char) raf.readByte();
						// For a 100-byte file ending CR LF the length becomes 98; ending LF alone,
						// 99.
						if (secondLast == '\r' && last == '\n') { // windows
							raf.setLength(size - 2); 
						} else if (last == '\n') {
							raf.setLength(size - 1);
						}
					} catch( Exception efe ) {/*ok */}
					
					// A file holding only a line break, such as the two bytes CR LF, is now empty
					// and handled like a missing catalog.
					if (Files.size(remoteB2bHubCatalogAsFile)==0) {
						logger.info("download {} file {} is of size zero after removing trailing character", b2bhubCatalog, remoteB2bHubCatalogAsFile );
						Files.delete(remoteB2bHubCatalogAsFile);
						return Optional.empty();
					}
				

					logger.info("returned {} catalog as file {} ", b2bhubCatalog, remoteB2bHubCatalogAsFile);
					return Optional.of(remoteB2bHubCatalogAsFile);
				} catch (IOException ioe ) {
					throw new RuntimeException("Unable to read remote catalog for "+b2bhubCatalog);
				}


			}
		}
	});
    @Override
    public InputStream getB2bHubCatalogAsInputStream(B2bhubCatalog b2bhubCatalog) {
        Path remoteB2bHubCatalogAsFile = null;
        try {
            // Unlike the cache loader this copies the whole entry, header included, and skips the
            // header only when reading back.
            remoteB2bHubCatalogAsFile = b2bHubClient.getRemoteB2bHubCatalogAsInputStream(b2bhubCatalog, rc -> {


                File tempCsvFile = File.createTempFile(b2bhubCatalog.getCatalogFileName() + "__", ".csv");

                try(InputStream is = rc.getInputStream()) {
                    Files.copy(is, tempCsvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    return tempCsvFile.toPath();
                }


            });
        } catch (RuntimeException re) {
            throw new RuntimeException("Unable to save remote catalog " + b2bhubCatalog+" onto temp file for later consumin", re);
        }

        if (remoteB2bHubCatalogAsFile==null)
            throw new RuntimeException("unable to load remoteB2bHubCatalogAsInputStream for "+b2bhubCatalog);

        // now we open from file
        try {
            // An empty download, such as after a 404, gives null and removes the temp file.
            if (Files.size(remoteB2bHubCatalogAsFile)==0) {
                Files.delete(remoteB2bHubCatalogAsFile);
                return null;
            }
            // DELETE_ON_CLOSE ties the temp file's life to the returned stream, so the caller must
            // close it to remove the file.
            BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(remoteB2bHubCatalogAsFile, StandardOpenOption.DELETE_ON_CLOSE)));
            reader.readLine(); // skip first
            return new ReaderInputStream(reader);
        } catch (IOException ioe ) {
            throw new RuntimeException("Unable to read remote catalog for "+b2bhubCatalog);
        }
    }

    @Override
	public InputStream getB2bHubCatalogAsInputStreamFromCache(B2bhubCatalog b2bhubCatalog) {
		// Loads on first use or after expiry; each call opens a new stream over the shared cached
		// file, which stays until the entry is removed, and gives null for an empty catalog.
		Optional<Path> res = cache.getUnchecked(b2bhubCatalog);  // if present all is fine
		if (!res.isPresent())
			return null;
		try {
			return Files.newInputStream(res.get());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}
    
    /**
     * Same lookup, but hands out the cached path itself, which the removal listener may later
     * delete.
     */
    public Path getB2bHubCatalogAsPathFromCache(B2bhubCatalog b2bhubCatalog) {
        Optional<Path> res = cache.getUnchecked(b2bhubCatalog);  // if present all is fine
        if (!res.isPresent())
            return null;
        return res.get();
    }
    


    @Override
    public void consumeB2bHubCatalogAsInputStream(B2bhubCatalog b2bhubCatalog, Consumer<InputStream> consumer) {
        try {
            // Streams straight from the client with no temp file; the consumer must finish reading
            // before returning, since the zip stream is closed afterwards.
            b2bHubClient.consumeRemoteB2bHubCatalogAsInputStream(b2bhubCatalog, rc -> {

                try(InputStream is = rc.getInputStream()) {
                	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    // After a 404 this readLine returns null and the consumer receives an empty
                    // stream.
                    reader.readLine(); // skip first

                    consumer.accept(new ReaderInputStream(reader, Charset.forName("UTF8")));
                }
            });

        } catch (RuntimeException re) {
            throw new RuntimeException("Unable to save remote catalog " + b2bhubCatalog+" onto temp file for later consumin", re);
        }
    }
    
    @Override
    public void consumeB2bHubCatalogFromCacheAsPath(B2bhubCatalogStructure b2bhubCatalog, Consumer<Path> consumer) {
		// The structure row is used directly as the cache key; the consumer receives null when the
		// catalog is missing or empty.
		Path path = getB2bHubCatalogAsPathFromCache(b2bhubCatalog);

		consumer.accept(path);
    	
	}
}

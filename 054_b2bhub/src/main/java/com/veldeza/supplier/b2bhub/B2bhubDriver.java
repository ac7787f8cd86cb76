/*
 * Produces a supplier origin feed by joining the content of the requested B2B hub catalogs into
 * one stream. Each request arrives as B2bhubOriginParams. Every call downloads the catalog
 * structure through B2bHubRest, keeps the entries equal by catalog code and SKU prefix to a
 * requested one, and orders them by sequence. With useCache off, catalogs are written into a temp
 * CSV file with retries on some transient download errors, then returned as a stream that deletes
 * the file on close. With useCache on, cached catalog files are chained into one
 * SequenceInputStream.
 */
package com.veldeza.supplier.b2bhub;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteSink;
import com.google.common.io.FileWriteMode;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.driver.DriverLoggerBySlf4j;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.origin.OriginResult;
import com.veldeza.supplier.origin.OriginSupplier;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.ConnectionClosedException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B2bhubDriver extends SupplierDriver implements OriginSupplier {
    private static final Logger _logger= LoggerFactory.getLogger(B2bhubDriver.class);

    private final B2bHubRest b2bHubRest;
    private final DriverLogger logger;
	
	/**
	 * Chooses between cached files and remote streams, both in getOriginAsStream and in the
	 * per-catalog write step; it is off by default.
	 */
	private boolean useCache = false;
	
	/**
	 * Pause in milliseconds between download attempts in getOriginAsFile.
	 */
	private long timeToSleep = 20000;
    
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
	
	/**
	 * Only changes the pause between attempts, to 1 s when true and 20 s when false; the number of
	 * attempts in getOriginAsFile stays the same.
	 */
	public void setDisableRetry(boolean disableRetry) {
		if (disableRetry) {
			timeToSleep = 1000;
		} else {
			timeToSleep = 20000;
		}
	}
	
    public B2bhubDriver() {
        this(new B2bHubRestImpl(new B2bHubClientImpl(), true),new DriverLoggerBySlf4j(_logger));
    }
		
	public B2bhubDriver(B2bHubRest b2bHubRest) {
		this(b2bHubRest,new DriverLoggerBySlf4j(_logger));
	}

    public B2bhubDriver(DriverLogger driverLogger) {
        this(new B2bHubRestImpl(new B2bHubClientImpl(driverLogger), driverLogger,true), driverLogger);
    }
	
	/**
	 * A null driverLogger fails construction at once. b2bHubRest is stored unchecked, so a null
	 * one fails only on the first download.
	 */
	public B2bhubDriver(B2bHubRest b2bHubRest,DriverLogger driverLogger) {
        Preconditions.checkNotNull(driverLogger);
    	this.b2bHubRest=b2bHubRest;
        this.logger= driverLogger.withSlf4j(_logger);			
	}
	
	@Override
	protected Optional<OriginSupplier> _getOriginSupplier() {
		return Optional.of(this);
	}
	
	@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class B2bhubCatalog{
		/**
		 * Skips the B2BHUB_ prefix check applied by the other constructor, so instances made this
		 * way may hold any catalog code.
		 */
		public B2bhubCatalog() {
			
		}
		private String catalog;
		private String skuPrefix;
		
		public B2bhubCatalog(String catalog,String skuPrefix) {
			// A null catalog fails here with NullPointerException before the prefix test.
			if (!catalog.startsWith("B2BHUB_")) {
				throw new IllegalArgumentException("codice template sr not valid: "+catalog);				
			}
			this.catalog=catalog;
			this.skuPrefix=skuPrefix;
		}
		
		@JsonIgnore
		public String getCatalogFileName() {
			// For example, catalog B2BHUB_X with prefix AB gives B2BHUB_X_AB; a null prefix yields
			// the text null after the underscore.
			return catalog+"_"+skuPrefix;
		}
		
		public String getCatalog() {
			return catalog;
		}
		
		public String getSkuPrefix() {
			return skuPrefix;
		}
		
		
		


		@Override
		public int hashCode() {
			return Objects.hash(catalog, skuPrefix);
		}
		@Override
		public boolean equals(Object obj) {
			if(obj == null)
				return false;

			if (obj == this) {
				return true;
			}
			// The instanceof test accepts subclasses, so a B2bhubCatalogStructure equals a plain
			// B2bhubCatalog with the same code and prefix.
			if (!(obj instanceof B2bhubCatalog ext))
				return false;
			return Objects.equals(this.catalog, ext.catalog) &&
					Objects.equals(this.skuPrefix, ext.skuPrefix);
		}
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("catalog", catalog)
					.add("skuPrefix", skuPrefix)
					.toString();
		}
		

	}
    
	
	/**
	 * Pairs a structure entry with an optional stream. In this code the stream is always null, and
	 * the wrapper serves only to sort catalogs by sequence.
	 */
	public static class B2bhubCatalogStream{
		private B2bhubCatalogStructure catalog;
		private Optional<InputStream> inputStream;

		public B2bhubCatalogStream(B2bhubCatalogStructure catalog,InputStream inputStream) {
			this.catalog=catalog;
			this.inputStream=Optional.ofNullable(inputStream);				
		}

		public Optional<InputStream> getInputStream() {
			return inputStream;
		}
		public B2bhubCatalogStructure getCatalog() {
			return catalog;
		}

		public Integer getSequence() {
			return catalog.getSequence();
		}

	}
	
    
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class B2bhubOriginParams {
    	public B2bhubOriginParams() {
    		
    	}
    	private Long idCatalog;
    	private Long idCompany;
    	private List<B2bhubCatalog> catalogList;

		public B2bhubOriginParams(Long idCatalog, Long idCompany,List<B2bhubCatalog> catalogList) {
			this.idCatalog = idCatalog;
			this.idCompany = idCompany;
			this.catalogList = catalogList;
			this.catalogList = catalogList;
		}

		public Long getIdCatalog() {
			return idCatalog;
		}

		public Long getIdCompany() {
			return idCompany;
		}

		public List<B2bhubCatalog> getCatalogList() {
			return catalogList;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("catalog", idCatalog)
					.add("idCompany", idCompany)
					.add("catalogList", catalogList)
					.toString();
		}


	}
    /**
     * Returns the full, unfiltered structure list as given by the REST layer.
     */
    public List<B2bhubCatalogStructure> getB2bhubCatalogStructure(){
    	return b2bHubRest.downloadB2bHubCatalogStructure();
    }

	public OriginResult getOriginAsStream(JsonNode jsonParams) {
		try {
			// Any binding failure is wrapped in an unchecked RuntimeException naming the target
			// class.
			B2bhubOriginParams params = new ObjectMapper().treeToValue(jsonParams, B2bhubOriginParams.class);
			return getOriginAsStream(params);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("unable to parse input to "+B2bhubOriginParams.class, e);
		}
	}

    public OriginResult getOriginAsStream(B2bhubOriginParams params) {
    	// Cached mode builds the result from cache files without any retry loop.
    	if (useCache) {
    		OriginResult res = null;
    		try {
    			res = getOriginAsPipedInputStream(params);
    			return res;
    		} catch (RuntimeException re) {
    			if (res != null) {
    				InputStream inputStream = res.getInputStream();
    				IOUtils.closeQuietly(inputStream);
    			}
    			throw re;
    		}    		
    	} else {
        	try {
    			File tempFile = getOriginAsFile(params);
        		// Null means there was nothing to write: either the request was empty, or the
        		// catalog is known but has none of the requested prefixes. An empty stream of
        		// length 0 is returned instead.
        		if (tempFile == null) {
        			return new OriginResult(InputStream.nullInputStream(), 0L);
        		}
    			long length = tempFile.length();
    			// DELETE_ON_CLOSE removes the temp file once the caller closes the stream, so the
    			// caller owns the stream and must close it; the length is read before opening.
    			InputStream is = Files.newInputStream(tempFile.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
    			return new OriginResult(is, length);
    		} catch (IOException fnfe) {
    			throw new RuntimeException("Error reading temp file for generated catalog for " + params, fnfe);
    		}
    	}
    	

    }


	/**
	 * Cached-mode builder that filters the downloaded structure to the requested catalogs and
	 * chains their cached files. With no match the result is an empty stream of size 0. Called
	 * with useCache off and at least one match, it throws UnsupportedOperationException.
	 */
	public OriginResult getOriginAsPipedInputStream(B2bhubOriginParams params) {
		if (logger.isInfoEnabled())
			logger.info("writeOriginToOutputStream for {}", params);

		// Keeps structure entries equal to a requested catalog by code and prefix; requested
		// entries absent from the structure are dropped without notice, and getMissingPrefixSku
		// reports them.
		List<B2bhubCatalogStructure> downloadB2bhubCatalog = b2bHubRest.downloadB2bHubCatalogStructure()
			.stream()
			.filter(b2bc->params.getCatalogList().contains(b2bc))
			.collect(Collectors.toList());
		logger.info("download b2bhub catalog structur list of for {}",downloadB2bhubCatalog);

		OriginResult res = null;
		try {
			res = writeB2BHubCatalogIntoByteSync_remote_input_stream_to_pipedinputstream(downloadB2bhubCatalog);				
			logger.info("generated result into outputstream");
			return res;
		} catch (RuntimeException e) {
			if (res != null) {
				InputStream inputStream = res.getInputStream();
				IOUtils.closeQuietly(inputStream);
			}

			throw e;
		}
	}

    /**
     * Lists requested catalogs that have no entry in the downloaded structure, comparing code and
     * prefix directly. Example: a request for B2BHUB_A/1 and B2BHUB_A/2 against a structure
     * holding only B2BHUB_A/1 yields B2BHUB_A/2. A requested entry with a null code or prefix can
     * throw NullPointerException.
     */
    public List<B2bhubCatalog> getMissingPrefixSku(B2bhubOriginParams params){
		List<B2bhubCatalogStructure> downloadB2bhubCatalog = b2bHubRest.downloadB2bHubCatalogStructure()
			.stream()
			.filter(b2bc->params.getCatalogList().contains(b2bc))
			.collect(Collectors.toList());
    	return params.getCatalogList().stream().filter(paramCatalog->{
    		boolean exists = downloadB2bhubCatalog
				.stream()
				.anyMatch(catalogStrucuture->{
					return paramCatalog.catalog.equals(catalogStrucuture.getCatalog()) &&
							paramCatalog.skuPrefix.equals(catalogStrucuture.getSkuPrefix());				
				});
    		return !exists;
    	}).toList();
    }
    /**
     * Builds the merged CSV in a new temp file and returns it, or returns null when there is
     * nothing to write; the caller takes over the file.
     */
    public File getOriginAsFile(B2bhubOriginParams params) {
        if(logger.isInfoEnabled())
        	logger.info("getOriginAsStream for {}",params);
        
        if(params.getCatalogList().isEmpty()) {
        	logger.error("params contains no catalogList. We return null");
        	return null;
        }
        List<B2bhubCatalogStructure> downloadB2bhubCatalog = b2bHubRest.downloadB2bHubCatalogStructure()
        	.stream()
        	.filter(b2bc->params.getCatalogList().contains(b2bc))
        	.collect(Collectors.toList());

        // Only the first requested catalog code is used to tell an unknown catalog apart from a
        // known one lacking the requested prefixes.
        String catalog = params.getCatalogList().get(0).getCatalog();
        if(downloadB2bhubCatalog.isEmpty()) {
        	// Downloads the structure a second time. An unknown code is an error, while a known
        	// code with none of the prefixes yields null.
        	if (b2bHubRest
        			.downloadB2bHubCatalogStructure().stream().noneMatch(b2bc->b2bc.getCatalog().equals(catalog))){
        		throw new RuntimeException("While downloading b2bhub for params ["+params+  "] no prefix for catalog ["+catalog+"] was found into b2bhub structure file");
        	}else {
                logger.error("found no prefix for {}. We return null", params.getCatalogList());
        		return null;
        	}
        }
        logger.info("download b2bhub catalog structur list of for {}",downloadB2bhubCatalog);
        int tryNumber = 0;
        RuntimeException lastException = null;
        Path tempFile = null;
        // Up to four attempts. Each one starts from a fresh temp file and deletes the file left by
        // the previous attempt, so partial output of a failed attempt is not carried into the
        // next.
        while (tryNumber < 4) {
        	tryNumber++;
        	try {
        		if(tempFile!=null)
        			Files.delete(tempFile);
        		
        		// The name embeds company and catalog ids, e.g. sr_company_7_12_ followed by a
        		// random part and .csv.
        		tempFile = Files.createTempFile("sr_company_" + params.getIdCompany() + "_" + params.getIdCatalog() + "_", ".csv");
        	} catch (IOException ioe) {
        		throw new RuntimeException("unable to create temp file for " + params, ioe);
        	}
        	try {
                writeB2BHubCatalogIntoByteSync_remote_input_stream_to_file(downloadB2bhubCatalog, tempFile);
                
                logger.info("generated result into {} and exists {} with lenght {}", tempFile, Files.exists(tempFile), FileUtils.byteCountToDisplaySize(Files.size(tempFile)));
                return tempFile.toFile();
        	} catch (RuntimeException e) {
                lastException = e;        		
        		// Retries depend on the root cause only: a ZipException, an EOFException whose
        		// message mentions ZLIB, or a ConnectionClosedException for a premature end of
        		// Content-Length. Any other failure leaves the loop and is rethrown.
        		Throwable cause = Throwables.getRootCause(e);
        		if (cause instanceof ZipException && tryNumber <= 4) {
                    logger.warn("{} error while downloading b2bhub. For this error we will retry in 20 seconds", tryNumber, e);
                    try {
						Thread.sleep(timeToSleep);
					} catch (InterruptedException ie) {
                        logger.warn("Interrupted while sleeping",ie);
					}
        		} else if (cause instanceof EOFException && cause.getMessage().contains("ZLIB") && tryNumber <= 4) {
                    logger.warn("{} error while downloading b2bhub. For this error we will retry in 20 seconds", tryNumber, e);
                    try {
						Thread.sleep(timeToSleep);
					} catch (InterruptedException ie) {
                        logger.warn("Interrupted while sleeping",ie);
					}
        		} else if (cause instanceof ConnectionClosedException && cause.getMessage().contains("Premature end of Content-Length") && tryNumber <= 4) {
                    logger.warn("{} error while downloading b2bhub. For this error we will retry in 20 seconds", tryNumber, e);
                    try {
						Thread.sleep(timeToSleep);
					} catch (InterruptedException ie) {
                        logger.warn("Interrupted while sleeping",ie);
					}
        		} else {
        			break;
        		}
        	} catch (IOException e) {
        		throw new UncheckedIOException(e);
        	}

        }
        // Reached after four retriable failures or one non-retriable failure; the last failure is
        // rethrown.
        if (lastException != null)
        	throw lastException;
        else
        	throw new IllegalStateException();

    }

	/**
	 * Builds a lazily read chain in which each cached file of the sorted catalogs becomes the next
	 * part of a SequenceInputStream, followed by a CRLF part when the file is non-empty. The
	 * reported size sums file sizes plus 2 per CRLF, e.g. files of 100 and 0 bytes give 102.
	 * Opened files stay open until the chain reads past them or the result is closed.
	 */
	private OriginResult writeB2BHubCatalogIntoByteSync_remote_input_stream_to_pipedinputstream(List<B2bhubCatalogStructure> downloadB2bhubCatalog) {
		AtomicLong size=new AtomicLong(0l);		
		// An empty seed stream, so a request with no catalogs still returns a readable stream.
		AtomicReference<InputStream> res = new AtomicReference<>(new ByteArrayInputStream("".getBytes(Charset.forName("UTF-8"))));
		
		downloadB2bhubCatalog.stream()
	      	.map(b2bhubCatalog->{
	      		return new B2bhubCatalogStream(b2bhubCatalog,null);
	      	})
	      	.sorted(Comparator.comparing(B2bhubCatalogStream::getSequence))
	      	.forEach(b2bhubCatalogStream->{
	      		if (useCache) {
	      			// A null path means the catalog has no cached file, and it is skipped.
	      			Consumer<Path> consumeB2BHubCatalogStream = b2bHubCatalogAsPath->{
			      		B2bhubCatalogStructure b2bhubCatalog = b2bhubCatalogStream.catalog;
		      			
		      			if(b2bHubCatalogAsPath==null)
		      				return;
		      			try {
		      				logger.info("start writing rows from {}",b2bhubCatalog.getCatalogFileName());
							res.set(new SequenceInputStream(res.get(), Files.newInputStream(b2bHubCatalogAsPath)));
							long catalogFileSize = Files.size(b2bHubCatalogAsPath);
							size.addAndGet(catalogFileSize);
			    			logger.info("end adding catalog {} of  size {} ({}). Now result size is {} ({})", 
			    					b2bhubCatalog.getCatalogFileName(), 
			    					FileUtils.byteCountToDisplaySize(catalogFileSize), 
			    					catalogFileSize,  
			    					FileUtils.byteCountToDisplaySize(size.get()), 
			    					size.get()
			    			);
							if (catalogFileSize > 0) {
								byte[] bytes = "\r\n".getBytes(Charset.forName("UTF-8"));
								InputStream newLineIS = new ByteArrayInputStream(bytes);
								size.addAndGet(bytes.length);
								res.set(new SequenceInputStream(res.get(), newLineIS));
							}	
		      			} catch (IOException ioe) {
		      				// On failure the chain built so far is closed, which releases the
		      				// files already opened.
		      				IOUtils.closeQuietly(res.get());
		      				throw new UncheckedIOException(ioe);
		      			}
		      			
		      			
		      			
		      		};
		      		
		      		b2bHubRest.consumeB2bHubCatalogFromCacheAsPath(b2bhubCatalogStream.getCatalog(), consumeB2BHubCatalogStream);	      			
	      		} else {
	      			throw new UnsupportedOperationException();
	      		}
	      		

	      		
	      	});
		return new OriginResult(res.get(), size.get());
	}

	/**
	 * Appends each matched catalog to tempFile in sequence order, and makes sure each non-empty
	 * catalog ends with a line break so the next one starts on a new row. Content comes from
	 * cached files when useCache is set and from the remote stream otherwise. Failures surface as
	 * unchecked exceptions, which getOriginAsFile inspects to decide on a retry.
	 */
	private void writeB2BHubCatalogIntoByteSync_remote_input_stream_to_file(List<B2bhubCatalogStructure> downloadB2bhubCatalog,Path tempFile) {
			downloadB2bhubCatalog.stream()
	      	.map(b2bhubCatalog->{
	      		return new B2bhubCatalogStream(b2bhubCatalog,null);
	      	})
	      	.sorted(Comparator.comparing(B2bhubCatalogStream::getSequence))
	      	.forEach(b2bhubCatalogStream->{
	      		if (useCache) {
		      		Consumer<Path> consumeB2BHubCatalogStream = b2bHubCatalogAsInputStream->{	      		
		      			B2bhubCatalogStructure b2bhubCatalog = b2bhubCatalogStream.catalog;
		      			
		      			if(b2bHubCatalogAsInputStream==null)
		      				return;
		      			try {
		      				
		      				logger.info("start writing rows from {}",b2bhubCatalog.getCatalogFileName());
		      				long bytesWritten;
		      				try (
		      					FileChannel dest = FileChannel.open(tempFile, StandardOpenOption.APPEND);
		      					FileChannel from = FileChannel.open(b2bHubCatalogAsInputStream, StandardOpenOption.READ);
		      				) {
		      					// Copies the cached file from its start onto the end of tempFile
		      					// through the two channels.
		      					bytesWritten = from.transferTo(0, from.size(), dest);
		      					// An empty catalog adds nothing and skips the newline step. It is
		      					// logged as a warning unless the structure reports zero products;
		      					// a missing count is treated as non-zero.
		      					if (bytesWritten <= 0) {
		      						if (Optional.ofNullable(b2bhubCatalogStream.getCatalog().getNumberOfProducts()).orElse(1) == 0) {
		      							return;//quando ottiene un folder con zero items nn e' un errore
		      						} else {
		      							logger.warn("For {} found empty file", b2bhubCatalog);
		      						}
		      						return;
		      					}
		      				}
		      				
							long fileSize = Files.size(tempFile);
			    			logger.info("end adding catalog {} of  size {} ({}). Now result size is {} ({})", 
			    					b2bhubCatalog.getCatalogFileName(), 
			    					FileUtils.byteCountToDisplaySize(bytesWritten), 
			    					bytesWritten,  
			    					FileUtils.byteCountToDisplaySize(fileSize), 
			    					fileSize
			    			);
							
		      				logger.info("end writing {} bytes from {}",FileUtils.byteCountToDisplaySize(bytesWritten),b2bhubCatalog.getCatalogFileName());
		      				long size = Files.size(tempFile);
		      				boolean addNewLineAtEnd = true;
		      				// Reads the last byte of tempFile, which is the last byte just copied
		      				// because the copy was non-empty. If it is a newline nothing is added;
		      				// otherwise CRLF is appended, so a catalog ending in ;x grows the file
		      				// by 2 bytes. If this check fails, CRLF is appended anyway.
		      				try (RandomAccessFile raf = new RandomAccessFile(tempFile.toFile(), "r")) {
		      				    // Move to the last byte of the file
		      				    raf.seek(size - 1);
		      				    // Read the last byte and compare it as a char
		      				    byte x = raf.readByte();
		      				    if ((char)x == '\n') {
		      				    	addNewLineAtEnd = false;
		      				    }
		      				} catch (Exception e) {
		      					logger.warn("unable to check if last character is a new line");
							}
		      				if (addNewLineAtEnd) {
			      				try (OutputStream	os = Files.newOutputStream(tempFile, StandardOpenOption.APPEND)) {
			      					os.write("\r\n".getBytes(Charset.forName("UTF-8")));
			      				}
								fileSize = Files.size(tempFile);
				    			logger.info("add new line at end: Now result size is {} ({})", 
				    					FileUtils.byteCountToDisplaySize(fileSize), 
				    					fileSize
				    			);
		      				}
		      				
		      				
		      			} catch (IOException ioe) {
		      				throw new UncheckedIOException(ioe);
		      			}
		      			
		      			
		      			
		      		};
		      		
		      		
		      			b2bHubRest.consumeB2bHubCatalogFromCacheAsPath(b2bhubCatalogStream.getCatalog(), consumeB2BHubCatalogStream);
							

	      		} else {
	      			// In APPEND mode each write through this sink opens the file, adds at its end
	      			// and closes it, so successive catalogs accumulate.
	      			ByteSink byteSink = com.google.common.io.Files.asByteSink(tempFile.toFile(), FileWriteMode.APPEND);
	      			
	      			Consumer<InputStream> consumeB2BHubCatalogStream = b2bHubCatalogAsInputStream->{
	      				
		      			
		      			B2bhubCatalogStructure b2bhubCatalog = b2bhubCatalogStream.catalog;
		      			
		      			if(b2bHubCatalogAsInputStream==null)
		      				return;
		      			try {
		      				logger.info("start writing rows from {}",b2bhubCatalog.getCatalogFileName());
		      				// Copies the remote stream to the end of tempFile and returns the byte
		      				// count. The same empty-catalog and trailing-newline rules as the
		      				// cached branch follow.
		      				long bytesWritten = byteSink.writeFrom(b2bHubCatalogAsInputStream);
		      				if (bytesWritten <= 0) {
		      					if (Optional.ofNullable(b2bhubCatalogStream.getCatalog().getNumberOfProducts()).orElse(1) == 0) {
		      						return;//quando ottiene un folder con zero items nn e' un errore
		      					} else {
		      						logger.warn("For {} found empty file", b2bhubCatalog);
		      					}
		      					return;
		      				}
		      				logger.info("end writing {} bytes from {}",FileUtils.byteCountToDisplaySize(bytesWritten),b2bhubCatalog.getCatalogFileName());
		      				long size = Files.size(tempFile);
		      				logger.info("now result file size is {} ({})",FileUtils.byteCountToDisplaySize(size),size);
		      				boolean addNewLineAtEnd = true;
		      				try (RandomAccessFile raf = new RandomAccessFile(tempFile.toFile(), "r")) {
		      				    // Move to the last byte of the file
		      				    raf.seek(size - 1);
		      				    // Read the last byte and compare it as a char
		      				    byte x = raf.readByte();
		      				    if ((char)x == '\n') {
		      				    	addNewLineAtEnd = false;
		      				    }
		      				} catch (Exception e) {
		      					logger.warn("unable to check if last character is a new line");
							}
		      				if (addNewLineAtEnd) {
		      					byteSink.write("\r\n".getBytes(Charset.forName("UTF-8")));
								long fileSize = Files.size(tempFile);
				    			logger.info("add new line at end: Now result size is {} ({})", 
				    					FileUtils.byteCountToDisplaySize(fileSize), 
				    					fileSize
				    			);
		      				}
		      				
		      				
		      			} catch (IOException ioe) {
		      				throw new UncheckedIOException(ioe);
		      			}
		      			
	      			};
	      			// The REST layer hands the catalog content to the consumer above as a stream.
	      			b2bHubRest.consumeB2bHubCatalogAsInputStream(b2bhubCatalogStream.getCatalog(), consumeB2BHubCatalogStream);

        			
	      		}

	      	});
	}
    
    
    /**
     * Reads the whole origin into a UTF-8 string; closing the stream also deletes the temp file in
     * non-cached mode.
     */
    public String getOrigin(JsonNode jsonParams) {
    	OriginResult res = getOriginAsStream(jsonParams);
    	try (InputStream is = res.getInputStream()) {
    		return IOUtils.toString(is, Charset.forName("UTF-8"));
    	} catch (IOException ioe) {
    		throw new UncheckedIOException(ioe);
    	}
    	
    }

	/**
	 * Converts the org.json object through its text form into a Jackson tree, then delegates.
	 */
	public String getOrigin(JSONObject jsonParams) {
		try {
			return getOrigin(new ObjectMapper().readTree(jsonParams.toString()));
		} catch (JsonProcessingException e) {
			throw new RuntimeException("unable to parse input to JsonNode", e);
		}
	}	
}
